package com.cyretra.essenzaapp;

import android.app.Activity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

import java.util.ArrayList;

/**
 * The app's CordovaInterface: one per MainActivity, holding the plugins and preferences of
 * res/xml/config.xml for every module web view.
 */
public class CordovaDelegate extends CordovaInterfaceImpl {

    private static CordovaDelegate instance;

    private ArrayList<PluginEntry> pluginEntries;
    private CordovaPreferences preferences;

    private CordovaDelegate(Activity activity) {
        super(activity);

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        pluginEntries = parser.getPluginEntries();
        preferences = parser.getPreferences();
    }

    /**
     * Replaces the current instance, so plugins always see the newest activity.
     */
    public static CordovaDelegate init(Activity activity) {
        instance = new CordovaDelegate(activity);
        return instance;
    }

    public static CordovaDelegate getInstance() {
        return instance;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public CordovaPreferences getPreferences() {
        return preferences;
    }
}
