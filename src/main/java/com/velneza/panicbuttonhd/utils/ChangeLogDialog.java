/*
 * Keeps the activity it is given and builds a new one-button alert from it on each show call.
 */
package com.velneza.panicbuttonhd.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.velneza.panicbuttonhd.R;

/**
 * Shows the change log (string changelog_text) in a dialog.
 */
public class ChangeLogDialog {

    private final Activity activity;

    public ChangeLogDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.changelog)
                .setMessage(R.string.changelog_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
