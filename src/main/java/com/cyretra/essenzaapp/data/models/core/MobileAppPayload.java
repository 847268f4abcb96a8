package com.cyretra.essenzaapp.data.models.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.cyretra.essenzaapp.util.DateTimeSerializer;

import org.joda.time.DateTime;

public class MobileAppPayload {
    private PartnerClient PartnerClient;
    private User User;
    private Device Device;
    private String FileServerUrl;
    private AppSettings AppSettings;
    private DateTime dateRefreshed;

    public PartnerClient getPartnerClient() {
        return PartnerClient;
    }

    public void setPartnerClient(PartnerClient partnerClient) {
        PartnerClient = partnerClient;
    }

    public User getUser()
    {
        return User;
    }

    public void setUser(User user)
    {
        User = user;
    }

    public String getFileServerUrl() {
        return FileServerUrl;
    }

    public void setFileServerUrl(String fileServerUrl) {
        this.FileServerUrl = fileServerUrl;
    }

    public AppSettings getAppSettings()
    {
        return AppSettings;
    }

    public void setAppSettings(AppSettings appSettings)
    {
        AppSettings = appSettings;
    }

    public Device getDevice() { return Device; }

    public void setDevice(Device device) { Device = device; }

    /**
     * Appends a trailing slash; a null FileServerUrl yields the text "null/".
     */
    public String getAssetFileServerUrl() { return getFileServerUrl() + "/"; }

    public DateTime getDateRefreshed() {
        return dateRefreshed;
    }

    public void setDateRefreshed(DateTime dateRefreshed) {
        this.dateRefreshed = dateRefreshed;
    }

    /**
     * Stale when never refreshed, or when plusDays(1).isBeforeNow() is true; the null check must come
     * first to avoid dereferencing a missing date.
     */
    public boolean isStale() { return getDateRefreshed() == null || getDateRefreshed().plusDays(1).isBeforeNow(); }

    /**
     * A fresh Gson is built on each call so that DateTime fields go through DateTimeSerializer in both
     * directions; the default Gson would not handle that type.
     */
    private static Gson getGsonWithDateSerializer()
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
        return builder.create();
    }
    public String toJsonString()
    {
        return getGsonWithDateSerializer().toJson(this);
    }

    /**
     * Returns null for null or empty input, as Gson does; field names in the JSON must match the
     * capitalised field names here.
     */
    public static MobileAppPayload GetFromJsonString(String jsonString)
    {
        return getGsonWithDateSerializer().fromJson(jsonString, MobileAppPayload.class);
    }
}
