/*
 * Marker contract adding nothing beyond the base dialog methods; both story-limit dialogs
 * implement it.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface IStoryLimitDialog extends ICustomDialog {

}
