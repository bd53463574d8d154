/*
 * Base dialog contract extended with a switch for closing on overlay taps.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface IErrorDialog extends ICustomDialog {

    void setCloseOnOverlayClick(boolean closeOnOverlayClick);

}
