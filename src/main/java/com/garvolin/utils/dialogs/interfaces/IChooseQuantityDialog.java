/*
 * Dialog contract that also exposes the chosen quantity as an int.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface IChooseQuantityDialog extends ICustomDialog {

    int getQuantity();

}
