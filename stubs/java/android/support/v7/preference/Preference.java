// Stand-in for the support library's preference-v7 Preference (not served by any registry): a thin handle on
// the framework android.preference.Preference that PreferenceFragmentCompat inflated.
package android.support.v7.preference;

import android.content.SharedPreferences;

public class Preference {
    final android.preference.Preference framework;

    Preference(android.preference.Preference framework) {
        this.framework = framework;
    }

    public String getKey() {
        return framework.getKey();
    }

    public SharedPreferences getSharedPreferences() {
        return framework.getSharedPreferences();
    }

    public void setSummary(CharSequence summary) {
        framework.setSummary(summary);
    }

    public CharSequence getSummary() {
        return framework.getSummary();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Preference && ((Preference) other).framework == framework;
    }

    @Override
    public int hashCode() {
        return framework.hashCode();
    }
}
