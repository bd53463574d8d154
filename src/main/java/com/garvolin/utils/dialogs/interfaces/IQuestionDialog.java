/*
 * Marker contract adding nothing to the base dialog methods.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface IQuestionDialog extends ICustomDialog {

}
