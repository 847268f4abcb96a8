/*
 * Static helpers that tell which screen is shown by reading the tag of the fragment in the
 * content_frame container, and that look up fragments by tag. Every method reads the static
 * activity, so setActivity must be called first.
 */
package com.cyretra.essenzaapp.util;

import android.support.v4.app.Fragment;

import com.cyretra.essenzaapp.BaseActivity;
import com.cyretra.essenzaapp.views.CommerceTransactionFragment;
import com.cyretra.essenzaapp.views.CordovaModuleFragment;
import com.cyretra.essenzaapp.views.HomeFragment;

import edu.ua.membership.R;

public class FragmentUtility {

    /**
     * Held statically until the next setActivity call.
     */
    private static BaseActivity mainActivity;

    public static void setActivity(BaseActivity main){
        mainActivity = main;
    }

    public static boolean isCurrentFragment(String name) {
        // The comparison ignores case; with no fragment in the container the tag is "", which
        // matches no non-empty name.
        return getCurrentFragmentTag().equalsIgnoreCase(name);
    }

    public static boolean isHomeFragment(){
        return isCurrentFragment("Home_Fragment");
    }

    public static boolean isHomePageShowing(){
        CordovaModuleFragment frag = getModuleFragment();
        // Requires isModuleFragment, so a notification history screen never counts as the home
        // page, even though getModuleFragment returns it.
        return isModuleFragment() && frag != null && frag.getModule() != null && frag.getModule().isHomePageSystemType();
    }

    public static boolean isSettingsFragment(){
        return isCurrentFragment("Settings_Fragment");
    }

    public static boolean isNotificationHistoryFragment(){
        return isCurrentFragment("Notification_History_Fragment");
    }

    public static boolean isCommerceTransactionFragment() {
        return isCurrentFragment("Commerce_Transaction_Fragment");
    }

    public static boolean isModuleOrNotificationHistory(){
        return isModuleFragment() || isNotificationHistory();
    }

    public static boolean isModuleFragment(){
        // A prefix test that, unlike isCurrentFragment, is case-sensitive, so any tag beginning
        // with Module_Fragment counts.
        return getCurrentFragmentTag().startsWith("Module_Fragment");
    }

    public static boolean isNotificationHistory(){
        return isNotificationHistoryFragment();
    }

    public static boolean isSecondaryFragment(){
        return isSettingsFragment()
                || isNotificationHistory()
                || isCommerceTransactionFragment()
                || isCurrentFragment("Debug_Fragment");
    }

    public static HomeFragment getHomeFragment() {
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("Home_Fragment");
        if (fragment == null) {
            return null;
        }
        return ((HomeFragment) fragment);
    }

    public static CordovaModuleFragment getModuleFragment(){
        // the notification history fragment is backed by a module fragment
        if(!isModuleOrNotificationHistory()){
            return null;
        }
        // Casts whatever sits in content_frame; the check above limits this to module and
        // notification history tags.
        return ((CordovaModuleFragment)getCurrentFragment());
    }

    public static CommerceTransactionFragment getCommerceTransactionFragment(){
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("Commerce_Transaction_Fragment");
        if(fragment == null){
            return null;

        }
        return (CommerceTransactionFragment)fragment;
    }

    public static Fragment getCurrentFragment(){
        return mainActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static String getCurrentFragmentTag(){
        Fragment frag = getCurrentFragment();
        // An empty container yields "" rather than null.
        return frag != null ? frag.getTag() : "";
    }

    public static void executePendingTransactions() {
        try {
            // Exceptions are recorded and logged, not rethrown.
            mainActivity.getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            CrashReporter.recordException(e);
            DebugLog.logErrorWithThrowable("FragmentUtility", "Error calling executePendingTransactions!", e);
        }
    }
}
