package com.cyretra.essenzaapp.data.models.modules;

/**
 * A module as the partner client offers it: ID is the partner client module id, ModuleID the
 * module's own id, and Path + PackageName locate its zip on the file server.
 */
public class PartnerClientModule {
    /**
     * ID, not ModuleID, is what DrawerNavigationAdapter matches a pcmId against.
     */
    private int ID;
    private int ModuleID;
    private String Name;
    private String Alias;
    private String SystemType; // "", "homepage", "notificationhistory" or "login"
    private String Icon; // Iconify name, e.g. "fa-star"
    private int Version;
    private String Path;
    private String PackageName;
    private boolean AllowPinchZoom;
    private String AuthType; // "", "saml" or "oauth"
    private ModuleManifest Manifest;
    private ModuleRoles Roles;

    public int getID() { return ID; }
    public int getModuleID() { return ModuleID; }
    public String getName() { return Name; }
    public String getAlias() { return Alias; }
    public String getSystemType() { return SystemType; }
    public String getIcon() { return Icon; }
    public int getVersion() { return Version; }
    public String getPath() { return Path; }
    public String getPackageName() { return PackageName; }
    public boolean isAllowPinchZoom() { return AllowPinchZoom; }
    public String getAuthType() { return AuthType; }
    public ModuleManifest getManifestObject() { return Manifest; }
    /**
     * Null when the payload has no Roles. NavigationItem hides such modules.
     */
    public ModuleRoles getRoleObject() { return Roles; }

    /**
     * Case-insensitive, so "HomePage" also matches. A null SystemType gives false.
     */
    public boolean isHomePageSystemType() { return "homepage".equalsIgnoreCase(SystemType); }

    public static class ModuleManifest {
        private String Main;
        private ModuleFile[] Files;

        public String getMain() { return Main; }
        public ModuleFile[] getFiles() { return Files; }
    }

    public static class ModuleFile {
        private String Name;

        public String getName() { return Name; }
    }

    public static class ModuleRoles {
        private String[] Grant;
        private String[] Deny;
        private String[] View;

        public String[] getGrant() { return Grant; }
        public String[] getDeny() { return Deny; }
        public String[] getView() { return View; }
    }
}
