/*
 * Debug screen that shows the debug log file in a text view and lets the user refresh, clear or
 * share it. Three toggle buttons flip flags held statically by DebugLog and CordovaModuleFragment.
 * Each one then logs the new value, shows it in a toast and relabels the buttons through
 * updateToggleButtons, which reads the same flags, so each label names what the next tap will do.
 * One more button shows or hides the controls container, and another asks the application to clear
 * the user's auth. The flags live outside the fragment; its fields only hold views found in
 * onCreateView.
 */
package com.cyretra.essenzaapp.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.util.DebugLog;

import edu.ua.membership.R;

public class DebugFragment extends Fragment {
    private Button toggleConsoleLogsButton;
    private Button toggleWebviewDebugButton;
    private Button toggleSaveLogsButton;
    /**
     * Stays null until onCreateView finds it, which is why refreshLogText checks it before use.
     */
    private TextView debugOutput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        debugOutput = (TextView) view.findViewById(R.id.debug_output);
        Button refresh = (Button) view.findViewById(R.id.refresh_debug_log_button);
        Button clear = (Button) view.findViewById(R.id.clear_debug_log_button);
        Button share = (Button) view.findViewById(R.id.share_debug_log_button);
        toggleConsoleLogsButton = (Button) view.findViewById(R.id.toggle_console_logs_button);
        toggleWebviewDebugButton = (Button) view.findViewById(R.id.toggle_webview_debugging_button);
        Button toggleControlsButton = (Button) view.findViewById(R.id.toggle_controls_button);
        toggleSaveLogsButton = (Button) view.findViewById(R.id.toggle_save_logs_button);

        final View controlsContainer = view.findViewById(R.id.debug_controls_container);

        Button clearUserAuthButton = (Button) view.findViewById(R.id.clear_user_auth_button);

        // Fills the log text and button labels before any listener is attached, so the screen
        // opens with the current state; updateToggleButtons needs the three toggle fields assigned
        // above.
        refreshLogText();
        updateToggleButtons();

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLogText();
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLog();
                refreshLogText();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The log file goes out as a file URI stream rather than as inline text, so the
                // receiving app opens the file itself.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(DebugLog.getLogFile()));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share log..."));
            }
        });

        toggleConsoleLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first and then read back by the log line and the toast, so
                // both report the new state; for example, logging that was off turns on and the
                // toast says Enabled.
                DebugLog.setLoggingEnabled(!DebugLog.isLoggingEnabled());
                DebugLog.logDebug("DebugFragment", "toggling console logging enabled: " + DebugLog.isLoggingEnabled());
                Toast.makeText(getActivity(), DebugLog.isLoggingEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleButtons();
            }
        });

        toggleWebviewDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flip, log, toast and relabel order as the console toggle, applied to the
                // static webview debugging flag.
                CordovaModuleFragment.setDebugEnabled(!CordovaModuleFragment.isDebugEnabled());
                DebugLog.logDebug("DebugFragment", "toggling webview debugging enabled: " + CordovaModuleFragment.isDebugEnabled());
                Toast.makeText(getActivity(), CordovaModuleFragment.isDebugEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleButtons();
            }
        });

        toggleSaveLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.setSaveLogsForDebugEnabled(!DebugLog.isSaveLogsForDebugEnabled());

                DebugLog.logDebug("DebugFragment", "toggling save logs for debug enabled: " + DebugLog.isSaveLogsForDebugEnabled());

                Toast.makeText(getActivity(), DebugLog.isSaveLogsForDebugEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();

                updateToggleButtons();
                // Of the three toggles, only this one also rereads the log file into the text view
                // after switching.
                refreshLogText();
            }
        });

        toggleControlsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches only between GONE and VISIBLE; a container that is INVISIBLE counts as
                // not GONE, so a tap makes it GONE.
                controlsContainer.setVisibility(controlsContainer.getVisibility() == View.GONE
                        ? View.VISIBLE
                        : View.GONE);
            }
        });

        clearUserAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EssenzaApplication)getActivity().getApplication()).clearUserAuth(null);
            }
        });

        return view;
    }

    private void refreshLogText() {
        // Returns quietly when called before onCreateView has found the text view.
        if(debugOutput == null) {
            return;
        }

        debugOutput.setText(DebugLog.getLogFileContents());
    }

    private void clearLog() {
        DebugLog.clearLogFile();
        refreshLogText();
    }

    private void updateToggleButtons() {
        // When a flag is on, its label offers Disable, e.g. "Disable Console Logs"; when it is
        // off, the label offers Enable.
        toggleConsoleLogsButton.setText(String.format("%s Console Logs", DebugLog.isLoggingEnabled() ? "Disable" : "Enable"));
        toggleWebviewDebugButton.setText(String.format("%s Webview Debugging", CordovaModuleFragment.isDebugEnabled() ? "Disable" : "Enable"));
        toggleSaveLogsButton.setText(String.format("%s Save Logs For Debug", DebugLog.isSaveLogsForDebugEnabled() ? "Disable" : "Enable"));
    }
}
