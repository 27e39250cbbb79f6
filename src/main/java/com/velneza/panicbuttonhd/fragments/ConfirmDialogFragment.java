/*
 * Shows a confirmation alert whose message is the forgot_device string followed by a question
 * mark. OK calls the IConfirmDialog listener, if one was set through setListener, and then
 * dismisses; the cancel button just closes the dialog.
 */
package com.velneza.panicbuttonhd.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.interfaces.IConfirmDialog;

public class ConfirmDialogFragment extends DialogFragment {

    public static String TAG = "ConfirmDialogFragment";

    /**
     * The listener is not saved with the fragment, so after the system recreates the dialog it is
     * null and OK only dismisses.
     */
    private IConfirmDialog _listener;

    public void setListener(IConfirmDialog listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog = new AlertDialog.Builder(getActivity())

                .setMessage(getResources().getString(R.string.forgot_device) + "?")

                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (_listener != null) {
                                    _listener.onConfirmPressed();
                                }
                                ConfirmDialogFragment.this.dismiss();
                            }
                        }
                )

                .setNegativeButton(getResources().getString(R.string.cancel), null)

                .create();

        return dialog;
    }
}
