/*
 * Holds a partner client's modules, settings and assets and answers lookups over them, each a
 * linear scan of the matching list. Settings are resolved per module by specificity. Three
 * system-type lookups (notification history, login, home page) are memoized in pairs of fields,
 * where a null Boolean means no lookup has run yet. The home page result depends on user roles:
 * the roles string it was computed with is stored, and a later call with a different roles string
 * clears that cache. Lookups iterate the lists directly, so they must be non-null when called.
 */
package com.cyretra.essenzaapp.data.models.core;

import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PartnerClient
{
    private int ID;
    private String CssFile;
    private String Name;
    private String APIKey;
    private String APIPhoneSecret;
    private ArrayList<PartnerClientModule> Modules;
    private ArrayList<Setting> Settings;
    private ArrayList<Asset> Assets;

    // cached objects
    private Boolean hasNotificationHistoryPartnerClientModule = null;
    private PartnerClientModule notificationHistoryPartnerClientModule = null;
    private Boolean hasLoginPartnerClientModule = null;
    private PartnerClientModule loginPartnerClientModule = null;
    private Boolean hasHomePagePartnerClientModule = null;
    private PartnerClientModule homePagePartnerClientModule = null;
    private String cachedCurrentUserRoles = null;

    public int getID()
    {
        return ID;
    }

    public void setID(int ID)
    {
        this.ID = ID;
    }

    public String getCssFile()
    {
        return CssFile;
    }

    public void setCssFile(String cssFile)
    {
        this.CssFile = cssFile;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        this.Name = name;
    }

    public String getAPIKey()
    {
        return APIKey;
    }

    public void setAPIKey(String APIKey) { this.APIKey = APIKey; }

    public String getAPIPhoneSecret() { return APIPhoneSecret; }

    public void setAPIPhoneSecret(String APIPhoneSecret)
    {
        this.APIPhoneSecret = APIPhoneSecret;
    }

    public ArrayList<PartnerClientModule> getModules()
    {
        return Modules;
    }

    public void setModules(ArrayList<PartnerClientModule> modules) { this.Modules = modules; }

    public ArrayList<Setting> getSettings() { return Settings; }

    public void setSettings(ArrayList<Setting> settings) { this.Settings = settings; }

    public ArrayList<Asset> getAssets() { return Assets; }

    public void setAssets(ArrayList<Asset> assets)
    {
        Assets = assets;
    }

    /**
     * Returns one value per key, preferring a setting tied to this partner client module over one
     * tied only to the module, and that over a generic setting. For example, key "color" with
     * generic "red", "blue" for moduleId 5 and "green" for partnerClientModuleId 9: calling (9, 5)
     * returns "green" in any list order. If green comes first, red and blue are skipped; otherwise
     * red is replaced by blue, then by green.
     */
    public HashMap<String, String> getSettingsForPartnerClientModule(int partnerClientModuleId, int moduleId)
    {
        // get proper settings for this partner client module id/module id combination:
        // the proper setting is the one that has the same partnerClientModuleId/moduleId (or has a moduleId chosen if no partnerClientModuleId chosen)
        // or has no moduleId/partnerClientModuleId
        HashMap<String, Setting> settings = new HashMap<>();
        for (Setting setting : getSettings())
        {
            // Ids of zero or below mean unbound, so only a setting bound to a different module or
            // partner client module is dropped.
            if (setting.getModuleId() > 0 && setting.getModuleId() != moduleId) continue;
            if (setting.getPartnerClientModuleId() > 0 && setting.getPartnerClientModuleId() != partnerClientModuleId) continue;
            // Keeps the existing entry when it is already partner-client-module specific or the
            // new one is generic. Otherwise the new, more specific setting replaces it. Between
            // two module-level settings for one key, the later one wins.
            if (settings.containsKey(setting.getKey()) &&
                    (settings.get(setting.getKey()).getPartnerClientModuleId() > 0 ||
                            (setting.getPartnerClientModuleId() <= 0 && setting.getModuleId() <= 0))) continue;
            settings.put(setting.getKey(), setting);
        }

        // convert to hashmap of key/values and return
        HashMap<String,String> retval = new HashMap<>();
        // Flattens the chosen Setting objects to their values.
        for (String key : settings.keySet()){
            retval.put(key, settings.get(key).getValue());
        }
        return retval;
    }

    /**
     * Needs every asset's ID in the map with exactly its current version. Map 3→1 against asset 3
     * at version 2 gives false. An empty asset list gives true.
     */
    public boolean areAllAssetsDownloaded(ConcurrentHashMap<Integer, Integer> downloadedAssetVersions)
    {
        for (Asset asset : this.getAssets())
        {
            if (!downloadedAssetVersions.containsKey(asset.getID()))
                return false;
            if (downloadedAssetVersions.get(asset.getID()).intValue() != asset.getVersion())
                return false;
        }
        return true;
    }

    /**
     * First match wins; null when no module has the ID.
     */
    public PartnerClientModule getPartnerClientModuleById(int id)
    {
        for (PartnerClientModule module : getModules())
        {
            if (module.getID() == id)
                return module;
        }

        return null;
    }
    public PartnerClientModule getPartnerClientModuleByAlias(String alias)
    {
        // A null or empty alias finds nothing instead of matching a module.
        if (alias == null || alias.isEmpty()) return null;
        for (PartnerClientModule module : getModules())
        {
            if (alias.equalsIgnoreCase(module.getAlias()))
                return module;
        }

        return null;
    }

    public PartnerClientModule getPartnerClientModuleBySystemType(String systemType, User user)
    {
        // get the module for the specified system type, returning null if no module is found;
        // if a user is supplied, modules the user's roles cannot see are skipped
        if(systemType == null || systemType.isEmpty()) return null;
        for (PartnerClientModule module : getModules())
        {
            if (systemType.equalsIgnoreCase(module.getSystemType())) {
                // A module the user's roles cannot see is skipped rather than ending the search,
                // so a later module of the same type may be returned. With a user, getRoleObject()
                // must be non-null for each module of that type.
                if (user != null && !user.isInRoles(module.getRoleObject().getGrant(), module.getRoleObject().getDeny(), module.getRoleObject().getView()))
                    continue;
                return module;
            }
        }

        return null;
    }

    public PartnerClientModule getNotificationHistoryPartnerClientModule() {
        if (hasNotificationHistoryPartnerClientModule == null)
        {
            // Looks up with no user, so the cached result ignores roles.
            notificationHistoryPartnerClientModule = getPartnerClientModuleBySystemType("notificationhistory", null);
            // Recording false as well as true means a missing module is not searched for again on
            // each call.
            hasNotificationHistoryPartnerClientModule = notificationHistoryPartnerClientModule != null;
        }

        return notificationHistoryPartnerClientModule;
    }

    public boolean hasNotificationHistoryPartnerClientModule() {
        if (hasNotificationHistoryPartnerClientModule == null)
            getNotificationHistoryPartnerClientModule();
        // Safe to unbox, since the getter above always sets the flag.
        return hasNotificationHistoryPartnerClientModule;
    }

    public PartnerClientModule getLoginPartnerClientModule() {
        if (hasLoginPartnerClientModule == null)
        {
            loginPartnerClientModule = getPartnerClientModuleBySystemType("login", null);
            hasLoginPartnerClientModule = loginPartnerClientModule != null;
        }

        return loginPartnerClientModule;
    }

    public boolean hasLoginPartnerClientModule() {
        if (hasLoginPartnerClientModule == null)
            getLoginPartnerClientModule();
        return hasLoginPartnerClientModule;
    }

    public PartnerClientModule getHomePagePartnerClientModule(User user)
    {
        // Must run before the cache check so a result computed for old roles is dropped before
        // reuse.
        checkForUpdatedUserRoles(user);

        if (hasHomePagePartnerClientModule == null)
        {
            // User must be non-null here; the roles the result is computed with are remembered for
            // checkForUpdatedUserRoles.
            this.cachedCurrentUserRoles = user.getRolesString();
            homePagePartnerClientModule = getPartnerClientModuleBySystemType("homepage", user);
            hasHomePagePartnerClientModule = homePagePartnerClientModule != null;
        }

        return homePagePartnerClientModule;
    }

    private void checkForUpdatedUserRoles(User user)
    {
        if (this.cachedCurrentUserRoles == null) return;
        // The comparison ignores case, so roles that differ only in case keep the cached module.
        if (this.cachedCurrentUserRoles.equalsIgnoreCase(user.getRolesString())) return;

        // roles changed -- reset cache
        hasHomePagePartnerClientModule = null;
        homePagePartnerClientModule = null;
    }

    public boolean hasHomePagePartnerClientModule(User user) {
        checkForUpdatedUserRoles(user);
        if (hasHomePagePartnerClientModule == null)
            getHomePagePartnerClientModule(user);
        return hasHomePagePartnerClientModule;
    }

    /**
     * Matches the module's ModuleID, not its own ID as getPartnerClientModuleById does.
     */
    public PartnerClientModule getPartnerClientModuleByModuleId(int moduleId)
    {
        for (PartnerClientModule module : getModules())
        {
            if (module.getModuleID() == moduleId)
                return module;
        }

        return null;
    }

    /**
     * Case-insensitive, first match, with no module scoping, unlike
     * getSettingsForPartnerClientModule; null when the key is absent.
     */
    public String getSettingValue(String key)
    {
        for (Setting setting : this.getSettings())
        {
            if(setting.getKey().equalsIgnoreCase(key))
                return setting.getValue();
        }
        return null;
    }
}
