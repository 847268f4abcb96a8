/*
 * An event type with no fields, so its class alone is the message.
 */
package com.cyretra.essenzaapp.bus.events;

public class DrawerHeaderImageEvent {
}
