/*
 * Shows a settings row with a title, a summary text and a lock icon, and opens the preference's
 * dialog on a tap only while the row is unlocked. Pressing and holding the icon starts a
 * two-second timer. When it finishes, it flips isOpenLock and restyles the icon, the text
 * background and the enabled state; releasing early cancels it. The timer reaches the views
 * through fields set in onBindView, so it relies on the row having been bound. setLock resets the
 * flag to locked without touching the views.
 */
package com.velneza.panicbuttonhd.view;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velneza.panicbuttonhd.R;

public class LockEditTextPreference extends DialogPreference {

    private TextView text;
    private View _view;
    private ImageView lock_icon;
    /**
     * Starts locked, so taps on the row are ignored until the icon has been held once.
     */
    boolean isOpenLock = false;

    public LockEditTextPreference(Context context) {
        this(context, null);
    }

    public LockEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The row layout must provide custom_title, custom_text and lock_icon, which onBindView
        // looks up by id.
        setLayoutResource(R.layout.lock_edittext_preference);
        setDialogLayoutResource(R.layout.change_settings_dialog);
    }

    @Override
    public void onBindView(final View view) {
        super.onBindView(view);

        // Get references to our custom views
        final TextView titleView = (TextView) view.findViewById(R.id.custom_title);
        text = (TextView) view.findViewById(R.id.custom_text);
        lock_icon = (ImageView) view.findViewById(R.id.lock_icon);

        // Update them with our stored values
        titleView.setText(getTitle());
        titleView.setTextSize(15);

        text.setText(getSummary());
        text.setTextSize(15);

        lock_icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A press starts the hold timer and a release or a cancelled touch cancels it, so
                // letting go within two seconds leaves the lock unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  countDownLockTimer.start();
                } if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                countDownLockTimer.cancel();
                // Returning true consumes the press, so the icon keeps getting the release or
                // cancel events that stop the timer.
                return true;
            }

        });

        final LockEditTextPreference _this = this;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOpenLock) {
                    // The current summary text becomes the dialog message before onClick opens the
                    // dialog.
                    _this.setDialogMessage(text.getText());
                    _this.onClick();
                    _this.getOnPreferenceClickListener().onPreferenceClick(null);
                }
                    
            }
        });

        // Kept so the timer can enable or disable the whole row.
        _view=view;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
    }

        @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

    }

    // Holding the lock icon for two seconds toggles the lock state.
    CountDownTimer countDownLockTimer=new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            // Each completed hold flips the state, so holding again re-locks the row.
            isOpenLock = !isOpenLock;
            if (isOpenLock){
                lock_icon.setImageResource(R.drawable.lock_open);
                text.setBackgroundColor(getContext().getResources()
                        .getColor(R.color.transparent));
                text.setEnabled(true);
                _view.setEnabled(true);
            }else {
                lock_icon.setImageResource(R.drawable.lock_closed);
                text.setBackgroundColor(getContext().getResources()
                        .getColor(R.color.color_lock));
                text.setEnabled(false);
                _view.setEnabled(false);
            }
        }
    };

    public void setLock() {
        // Only the flag changes here. The icon and text keep their look, and the next completed
        // hold flips the flag back to open.
        isOpenLock=false;
    }

}
