package com.cyretra.essenzaapp.data.models.core;

/**
 * A partner client setting; ModuleId and PartnerClientModuleId are 0 when not set.
 */
public class Setting {
    private int ID;
    private String Key;
    private String Value;
    /**
     * Because 0 means unset, a real id of 0 cannot be told apart from no id.
     */
    private int ModuleId;
    private int PartnerClientModuleId;

    public String getKey() { return Key; }
    public String getValue() { return Value; }
    public int getModuleId() { return ModuleId; }
    public int getPartnerClientModuleId() { return PartnerClientModuleId; }
}
