#!/usr/bin/env bash
# Puts what Maven can't into the build: Cordova 8's framework sources (npm), the classes of each aar
# (target/classes, test-only aars in target/test-aar-classes), and R.java plus the resource apk made by
# Debian's aapt from the app's res and assets (Cordova's cordova.js added to toSystemAssets/) and each aar's
# res. Also writes Robolectric's test_config.properties and robolectric-deps.properties. Args: target dir,
# local Maven repo, Cordova version.
set -euo pipefail
target=$1 repo=$2 cordova=$3
base=$(pwd)

if [ ! -d "$target/cordova/package/framework/src" ]; then
    mkdir -p "$target/cordova"
    (cd "$target/cordova" && npm pack --silent "cordova-android@$cordova" >/dev/null && tar xzf "cordova-android-$cordova.tgz")
fi

mkdir -p "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"
res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/exploded/$name"
    classes="$target/test-aar-classes"
    [ -e "$target/aars/main/$name.aar" ] && classes="$target/classes"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$classes" = "$target/classes" ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

# Modules load Cordova's own cordova.js from the system assets the app copies to its storage
assets="$target/assets"
rm -rf "$assets" && cp -r "$base/src/main/assets" "$assets"
cp "$target/cordova/package/bin/templates/project/assets/www/cordova.js" "$assets/toSystemAssets/"

apk="$target/essenzaapp.ap_"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=edu.ua.membership
PROPS
jar="$repo/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar"
echo "org.robolectric\\:android-all\\:15-robolectric-14663667-2=$jar" > "$target/test-classes/robolectric-deps.properties"
