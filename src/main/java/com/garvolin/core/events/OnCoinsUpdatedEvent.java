/*
 * Marker event with no data; receiving it is the whole signal.
 */
package com.garvolin.core.events;

public class OnCoinsUpdatedEvent {

}
