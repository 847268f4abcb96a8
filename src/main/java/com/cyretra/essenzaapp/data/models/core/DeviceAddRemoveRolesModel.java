/*
 * Request body for changing a device's roles: callers set the device id, the roles to add and to
 * remove, and whether notification channels should be updated. It has no getters.
 */
package com.cyretra.essenzaapp.data.models.core;

import java.util.List;
import java.util.UUID;

public class DeviceAddRemoveRolesModel {
    private UUID EssenzaUniqueId;
    private List<String> AddRoles;
    private List<String> RemoveRoles;
    private boolean UpdateNotificationChannels;

    public void setEssenzaUniqueId(UUID essenzaUniqueId) { EssenzaUniqueId = essenzaUniqueId; }
    public void setAddRoles(List<String> addRoles) { AddRoles = addRoles; }
    public void setRemoveRoles(List<String> removeRoles) { RemoveRoles = removeRoles; }
    public void setUpdateNotificationChannels(boolean updateNotificationChannels) { UpdateNotificationChannels = updateNotificationChannels; }
}
