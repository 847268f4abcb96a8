/*
 * Settings screen built from the preferences XML. The location preferences are appended only when
 * a payload exists and its app settings allow offline GPS. This fragment handles the notification
 * ringtone preference itself: a tap opens the system notification ringtone picker, and
 * onActivityResult saves the picked URI through Preferences and redraws the preference summary. An
 * empty saved string means silent, both in the summary and in what the picker shows as already
 * selected.
 */
package com.cyretra.essenzaapp.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.Preferences;

import edu.ua.membership.R;

public class RingtonePreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        loadLocationPreferences();
        updateRingtoneSummary();
    }

    private void loadLocationPreferences() {
        boolean hasAppSettings = PayloadRepository.hasPayload();
        // The && short-circuits, so getPayload is called only when a payload exists.
        boolean isAllowed = hasAppSettings && PayloadRepository.getPayload().getAppSettings().isAllowOfflineGPS();

        if(!isAllowed) {
            return;
        }

        addPreferencesFromResource(R.xml.preferences_location);
    }

    private void updateRingtoneSummary() {
        Preference ringtonePref = findPreference(getRingtoneKey());

        // Returns quietly when the loaded XML has no preference under the ringtone key.
        if(ringtonePref == null) {
            return;
        }

        setRingtoneSummary(ringtonePref, getSavedRingtone());
    }

    private String getRingtoneKey() {
        return getString(R.string.pref_notificationRingtone);
    }

    private String getSavedRingtone() {
        Preference ringtonePref = findPreference(getRingtoneKey());

        SharedPreferences sharedPreferences = ringtonePref.getSharedPreferences();

        // Returns the stored URI string, or an empty string when nothing has been saved under the
        // key.
        return sharedPreferences.getString(ringtonePref.getKey(), "");
    }

    private void saveRingtone(String ringtone) {
        // Writes through the Preferences helper, then reads the value back through
        // getSavedRingtone to redraw the summary.
        Preferences.putString(getRingtoneKey(), ringtone);
        updateRingtoneSummary();
    }

    private void setRingtoneSummary(Preference preference, String uriString) {

        // An empty string is shown as the silent label; onActivityResult saves an empty string
        // when no URI is picked.
        if(uriString.isEmpty()) {
            preference.setSummary(getString(R.string.ringToneSilent));
            return;
        }

        // A sound that is gone or can't be resolved gives no ringtone, and then no summary.
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(uriString));
        preference.setSummary(ringtone == null ? null : ringtone.getTitle(getActivity()));
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if(preference.getKey().equals(getRingtoneKey())) {
            Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // The picker offers both a default entry, which maps to the system default
            // notification sound, and a silent entry.
            intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra( RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            String existingValue = getSavedRingtone();

            if( existingValue != null ) {
                // An empty saved value preselects silent by passing a null existing URI; any other
                // value is parsed and preselected.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingValue.isEmpty() ? null : Uri.parse(existingValue));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            // onActivityResult matches this same request code to recognise the picker's reply.
            startActivityForResult(intent, 8949);
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        // resultCode is not checked here; a reply with this request code and a non-null intent is
        // enough to save.
        if( requestCode == 8949 && intent != null) {
            Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // A null picked URI is what the picker returns for the silent entry, so an empty
            // string is saved.
            if( pickedUri != null)  {
                saveRingtone(pickedUri.toString());
            } else {
                saveRingtone("");
            }
        } else {
            super.onActivityResult( requestCode, resultCode, intent );
        }
    }
}
