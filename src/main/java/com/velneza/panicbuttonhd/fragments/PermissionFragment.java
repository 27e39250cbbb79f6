/*
 * Shows one page of a permission request as a borderless dialog with two message lines and a
 * button, all with caller-supplied text. Pressing the button hands this fragment and its step
 * string to the listener; the fragment does not dismiss itself.
 */
package com.velneza.panicbuttonhd.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.interfaces.IPermissionFragmentListener;

/**
 * The type Permission fragment.
 */
public class PermissionFragment extends DialogFragment {
    /**
     * The constant STEP_ONE.
     */
    public static String STEP_ONE = "ForegroundLocation";
    /**
     * The constant STEP_TWO.
     */
    public static String STEP_TWO = "BackgroundLocation";

    /**
     * The constant TAG.
     */
    public static String TAG = "PermissionFragment";

    private String _text;
    private String _text1;
    /**
     * The step is passed back unchanged in onNextClick, so the listener can tell which page was
     * confirmed; the STEP_ONE and STEP_TWO constants are declared for it.
     */
    private String _step;
    private String _btnText;
    /**
     * A reference to the fragment itself, so that the anonymous click listener can pass the
     * fragment rather than the listener object.
     */
    private PermissionFragment _context;
    private IPermissionFragmentListener _listener;


    /**
     * Instantiates a new Permission fragment.
     */
    public PermissionFragment() {
        // Built this way, the texts, step and listener are all null, so the labels get null text
        // and the button does nothing.
        _context = this;
    }

    /**
     * Instantiates a new Permission fragment.
     *
     * @param text     the text
     * @param text1    the text 1
     * @param btnText  the btn text
     * @param step     the step
     * @param listener the listener
     */
    public PermissionFragment(String text, String text1, String btnText, String step, IPermissionFragmentListener listener) {
        _text = text;
        _text1 = text1;
        _step = step;
        _btnText = btnText;
        _listener = listener;
        _context = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        // request a window without the title
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The title feature is requested here, before DialogFragment adds the inflated view.
            // Touches outside the dialog do not close it, and the transparent decor background
            // lets only the layout's own background show.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().getDecorView().setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        rootView = inflater.inflate(R.layout.permission_dialog, container, false);


        ((TextView) rootView.findViewById(R.id.messageText)).setText(_text);
        ((TextView) rootView.findViewById(R.id.messageText1)).setText(_text1);
        ((Button) rootView.findViewById(R.id.nextBtn)).setText(_btnText);
        ((Button) rootView.findViewById(R.id.nextBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the click is ignored and the dialog stays open.
                if(_listener!=null) {
                    _listener.onNextClick(_context,_step);
                }
            }
        });

        return rootView;
    }

}
