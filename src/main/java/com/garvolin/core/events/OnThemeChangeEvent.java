/*
 * Event with no data, sent when the theme changes.
 */
package com.garvolin.core.events;

public class OnThemeChangeEvent {

	public OnThemeChangeEvent(){}

}
