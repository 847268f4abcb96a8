// Stand-in for Fabric (not served by any registry): Fabric.with starts the given kits; getKit finds a started one.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Fabric {
    private static final Fabric INSTANCE = new Fabric();
    private static final List<Kit> kits = new CopyOnWriteArrayList<>();

    private Fabric() {}

    public static Fabric with(Context context, Kit... newKits) {
        // Kits are added on later calls too; Fabric ignores those.
        for (Kit kit : newKits) {
            if (getKit(kit.getClass()) == null) kits.add(kit);
        }
        return INSTANCE;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) return type.cast(kit);
        }
        return null;
    }
}
