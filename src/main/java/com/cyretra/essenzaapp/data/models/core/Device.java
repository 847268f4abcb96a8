/*
 * Device record whose id, comma separated roles, unread count, notification token and refresh time
 * are filled from outside; only the unread count and the notification token can be changed in
 * place.
 */
package com.cyretra.essenzaapp.data.models.core;

import java.util.UUID;

public class Device {
    private UUID EssenzaUniqueId;
    // Comma separated role names.
    private String Roles;
    private int UnreadNotificationCount;
    private String NotificationDeviceToken;
    private String LastRefreshed;

    public UUID getEssenzaUniqueId() { return EssenzaUniqueId; }
    public String getRoles() { return Roles; }
    public int getUnreadNotificationCount() { return UnreadNotificationCount; }
    public void setUnreadNotificationCount(int unreadNotificationCount) { UnreadNotificationCount = unreadNotificationCount; }
    public String getNotificationDeviceToken() { return NotificationDeviceToken; }
    public void setNotificationDeviceToken(String notificationDeviceToken) { NotificationDeviceToken = notificationDeviceToken; }
}
