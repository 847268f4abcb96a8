package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the home grid or the drawer: a module (NORMAL) or one of the fixed screens.
 */
public class NavigationItem {
    private final NavigationItemType itemType;
    private final PartnerClientModule partnerClientModule;
    private final String title;
    private final String icon;

    /**
     * module must be non-null. Title and icon are copied here, so later changes to the module's
     * fields do not show in this item.
     */
    public NavigationItem(PartnerClientModule module) {
        this.itemType = NavigationItemType.NORMAL;
        this.partnerClientModule = module;
        this.title = module.getName();
        this.icon = module.getIcon();
    }

    /**
     * For NORMAL, this leaves title, icon and module null. Module entries must use the other
     * constructor.
     */
    public NavigationItem(NavigationItemType itemType) {
        this.itemType = itemType;
        this.partnerClientModule = null;
        this.title = itemType.getTitle();
        this.icon = itemType.getIcon();
    }

    public NavigationItemType getItemType() {
        return itemType;
    }

    /**
     * Null for every type but NORMAL.
     */
    public PartnerClientModule getPartnerClientModule() {
        return partnerClientModule;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * The modules the user's roles may see, in payload order. System modules (login,
     * notificationhistory, homepage) are not tiles, so they are left out when skipSystemModules is
     * set; includeHome puts a HOME item first.
     */
    public static ArrayList<NavigationItem> getModuleNavigationFromModuleList(List<PartnerClientModule> modules, User user, boolean skipSystemModules, boolean includeHome) {
        ArrayList<NavigationItem> items = new ArrayList<>();

        if (includeHome) {
            items.add(new NavigationItem(NavigationItemType.HOME));
        }

        // A null list still yields the HOME item when includeHome is set.
        if (modules == null) {
            return items;
        }

        for (PartnerClientModule module : modules) {
            if (skipSystemModules && isSystemModule(module)) {
                continue;
            }

            // user must be non-null whenever a module has roles, because isInRoles is called on
            // it.
            if (!isVisibleTo(module, user)) {
                continue;
            }

            items.add(new NavigationItem(module));
        }

        return items;
    }

    /**
     * Drawer entries: home, the current user's modules, then settings, help, debug and the
     * application's extra options (sandbox login or logout).
     */
    public static ArrayList<NavigationItem> getDrawerNavigationFromModuleList(List<PartnerClientModule> modules, List<NavigationItemType> navigationOptions, Context context) {
        // The application context must be an EssenzaApplication, or this cast throws
        // ClassCastException.
        User user = ((EssenzaApplication) context.getApplicationContext()).getCurrentUser();
        // The drawer always skips system modules and always starts with HOME.
        ArrayList<NavigationItem> items = getModuleNavigationFromModuleList(modules, user, true, true);

        items.add(new NavigationItem(NavigationItemType.SETTINGS));
        items.add(new NavigationItem(NavigationItemType.HELP));
        // DEBUG is added on every call, whatever the build.
        items.add(new NavigationItem(NavigationItemType.DEBUG));

        // Options go last, in the given order. A duplicate option adds a second entry.
        if (navigationOptions != null) {
            for (NavigationItemType option : navigationOptions) {
                items.add(new NavigationItem(option));
            }
        }

        return items;
    }

    private static boolean isSystemModule(PartnerClientModule module) {
        // Null and empty both mark a plain module. Any other value, even an unknown one, counts as
        // a system module.
        return module.getSystemType() != null && !module.getSystemType().isEmpty();
    }

    /**
     * A module without roles has no grants, and no grants means no access (as in User.isInRoles).
     */
    private static boolean isVisibleTo(PartnerClientModule module, User user) {
        PartnerClientModule.ModuleRoles roles = module.getRoleObject();
        return roles != null && user.isInRoles(roles.getGrant(), roles.getDeny(), roles.getView());
    }
}
