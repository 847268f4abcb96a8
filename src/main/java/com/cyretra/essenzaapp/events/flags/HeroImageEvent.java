/*
 * A marker event with no data; subscribers match on its type.
 */
package com.cyretra.essenzaapp.events.flags;

public class HeroImageEvent {
}
