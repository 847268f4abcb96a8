/*
 * An empty event type; only its class carries meaning to subscribers.
 */
package com.cyretra.essenzaapp.events.device;

public class AppStateChangeEvent {
}
