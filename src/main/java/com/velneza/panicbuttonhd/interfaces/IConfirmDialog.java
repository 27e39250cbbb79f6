/*
 * Callback fired when a dialog's confirm action is pressed.
 */
package com.velneza.panicbuttonhd.interfaces;

public interface IConfirmDialog {
    void onConfirmPressed();
}
