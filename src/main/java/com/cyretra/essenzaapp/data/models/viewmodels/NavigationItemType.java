package com.cyretra.essenzaapp.data.models.viewmodels;

/**
 * Kinds of drawer and grid entries. NORMAL carries a module; the others name a screen or an action
 * of the activity, with the title and icon shown for them.
 */
public enum NavigationItemType {
    /**
     * NORMAL has no title or icon of its own; its items take both from the module.
     */
    NORMAL(null, null),
    HOME("Home", "fa-home"),
    SETTINGS("Settings", "fa-cog"),
    HELP("Help", "fa-question-circle"),
    DEBUG("Debug", "fa-bug"),
    SANDBOX_LOGIN("Sandbox Login", "fa-sign-in"),
    SANDBOX_LOGOUT("Sandbox Logout", "fa-sign-out");

    private final String title;
    private final String icon;

    NavigationItemType(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
