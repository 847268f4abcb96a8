/*
 * A marker event with no fields; only its type matters to subscribers.
 */
package com.cyretra.essenzaapp.events.sync;

public class SyncEvent {
}
