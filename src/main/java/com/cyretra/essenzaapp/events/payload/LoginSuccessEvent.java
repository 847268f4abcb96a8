/*
 * A marker event carrying nothing; its type alone tells subscribers what happened.
 */
package com.cyretra.essenzaapp.events.payload;

public class LoginSuccessEvent {
}
