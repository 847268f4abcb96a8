/*
 * Keeps an in-memory list of modules found by id, loaded lazily from preferences on first access
 * and written back only when saveModules runs. Setters go through getOrCreateModule, so they add a
 * module that is missing, while getRunnablePath and getVersionCurrentlyDownloaded expect the
 * module to exist already. The copy-on-write list lets iteration continue while a module is added.
 */
package com.cyretra.essenzaapp.data.state;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.modules.Module;
import com.cyretra.essenzaapp.util.Preferences;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleRepository {
    private static Context context;
    private static CopyOnWriteArrayList<Module> modules;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Reads storage only while the list is unset; if storage returns null, an empty list is used,
     * so callers never get null.
     */
    private static CopyOnWriteArrayList<Module> getModuleList() {
        if (modules == null) {
            modules = readModulesFromStorage();
        }

        if (modules == null) {
            modules = new CopyOnWriteArrayList<>();
        }

        return modules;
    }

    private static CopyOnWriteArrayList<Module> readModulesFromStorage() {
        String prefName = "ModuleRepository_Storage_Key";
        return Preferences.getObject(prefName, new TypeToken<CopyOnWriteArrayList<Module>>() {
        });
    }

    public static Module getModule(Integer moduleId) {
        for(Module m : getModuleList()) {
            // Unboxes moduleId, so a null id throws NullPointerException rather than returning
            // null.
            if (m.getId() == moduleId.intValue())
                return m;
        }
        return null;
    }

    public static Module getOrCreateModule(Integer moduleId) {
        // Scans the list twice when the module exists; a new module starts with only its id set
        // and is not persisted until saveModules.
        if (hasModule(moduleId)) {
            return getModule(moduleId);
        } else {
            Module module = new Module();
            module.setId(moduleId);
            getModuleList().add(module);
            return module;
        }
    }

    public static boolean hasModule(Integer moduleId) {
        return getModule(moduleId) != null;
    }

    public static boolean isModuleRunnable(Integer moduleId) {
        Module module = getModule(moduleId);
        return module != null && module.isRunnable();
    }

    public static void setRunnable(Integer moduleId, boolean value) {
        getOrCreateModule(moduleId).setRunnable(value);
    }

    public static void setRunnablePath(Integer moduleId, String value) {
        getOrCreateModule(moduleId).setRunnablePath(value);
    }

    public static String getRunnablePath(Integer moduleId) {
        // getModule returns null for an unknown id, so this throws NullPointerException instead of
        // returning null.
        return getModule(moduleId).getRunnablePath();
    }

    public static Integer getVersionCurrentlyDownloaded(Integer moduleId) {
        return getModule(moduleId).getVersionCurrentlyDownloaded();
    }

    public static void setVersionCurrentlyDownloaded(Integer moduleId, Integer value) {
        getOrCreateModule(moduleId).setVersionCurrentlyDownloaded(value);
    }

    /**
     * An empty list returns true, since no module fails the check.
     */
    public static boolean areAllModulesRunnable() {
        for(Module m : getModuleList()) {
            if (!m.isRunnable()) {
                return false;
            }
        }
        return true;
    }

    public static void saveModules() {
        // Uses the same key that readModulesFromStorage reads, so the saved list is what a fresh
        // list load returns.
        String prefName = "ModuleRepository_Storage_Key";
        Preferences.saveObject(prefName, getModuleList());
    }
}
