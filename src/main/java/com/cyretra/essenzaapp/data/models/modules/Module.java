/*
 * Mutable record of a module's local download state: whether it can be run, the path to run it
 * from, and the downloaded version.
 */
package com.cyretra.essenzaapp.data.models.modules;

/**
 * Local download state of one module, kept by ModuleRepository; id is the module id.
 */
public class Module {
    private int id;
    private boolean runnable;
    private String runnablePath;
    /**
     * An Integer, so null stays distinct from every version number; the getter can return null,
     * and unboxing that into an int throws.
     */
    private Integer versionCurrentlyDownloaded;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public boolean isRunnable() { return runnable; }
    public void setRunnable(boolean runnable) { this.runnable = runnable; }
    public String getRunnablePath() { return runnablePath; }
    public void setRunnablePath(String runnablePath) { this.runnablePath = runnablePath; }
    public Integer getVersionCurrentlyDownloaded() { return versionCurrentlyDownloaded; }
    public void setVersionCurrentlyDownloaded(Integer versionCurrentlyDownloaded) { this.versionCurrentlyDownloaded = versionCurrentlyDownloaded; }
}
