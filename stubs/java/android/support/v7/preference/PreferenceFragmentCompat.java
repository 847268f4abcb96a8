// Stand-in for the support library's preference-v7 PreferenceFragmentCompat (not served by any registry): a
// support Fragment that hands the work to the framework's android.preference classes. The XML is inflated
// into one framework PreferenceScreen (values persist to the default SharedPreferences) and shown in a
// ListView; a click on a row goes to onPreferenceTreeClick. Tests click a row with
// getListView().performItemClick(row, position, id).
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {
    public static final String ARG_PREFERENCE_ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceManager manager;
    private PreferenceScreen screen;
    private ListView listView;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Framework constructor (hidden in the SDK, public in android-all); it uses the default SharedPreferences.
        manager = new PreferenceManager(getActivity(), 0);
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args == null ? null : args.getString(ARG_PREFERENCE_ROOT));
    }

    /** Inflates the XML; a second call adds its preferences to the same screen. */
    public void addPreferencesFromResource(int preferencesResId) {
        screen = manager.inflateFromResource(getActivity(), preferencesResId, screen);
    }

    public Preference findPreference(CharSequence key) {
        android.preference.Preference found = screen == null ? null : screen.findPreference(key);
        // A new wrapper per call, where the library returns the same Preference object.
        return found == null ? null : new Preference(found);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        listView.setId(android.R.id.list);
        if (screen != null) screen.bind(listView);
        // Replaces the screen's own click handling so that clicks pass through onPreferenceTreeClick.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof android.preference.Preference) {
                    onPreferenceTreeClick(new Preference((android.preference.Preference) item));
                }
            }
        });
        return listView;
    }

    /**
     * Gives a ListView here; the library's getListView returns a RecyclerView.
     */
    public ListView getListView() {
        return listView;
    }

    /** Default: the framework's click behaviour (a checkbox toggles and persists, a screen opens); returns false. */
    public boolean onPreferenceTreeClick(Preference preference) {
        preference.framework.performClick(screen);
        return false;
    }
}
