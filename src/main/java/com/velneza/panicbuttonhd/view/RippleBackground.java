/*
 * Adds a fixed set of full-size child views that each draw a filled circle with one shared paint,
 * then loops their scale and fade without end. The constructor adds the children hidden.
 * startRippleAnimation shows them and runs one set of staggered animators, and stopRippleAnimation
 * ends that set and hides them again. The animatorSet field is non-null only while an animation
 * runs, so a second start is ignored until a stop.
 */
package com.velneza.panicbuttonhd.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velneza.panicbuttonhd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout behind the panic button that sends rings out from its centre while an alarm runs.
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final int DURATION = 3000;

    /**
     * Shared by every ripple, so a colour change reaches all of them once they are invalidated.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<View> ripples = new ArrayList<>();
    private AnimatorSet animatorSet;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorProgressBar));

        for (int i = 0; i < RIPPLE_COUNT; i++) {
            View ripple = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    // The circle fits the smaller side of the view and sits at its centre; the
                    // scale animators then grow it from there.
                    float radius = Math.min(getWidth(), getHeight()) / 2f;
                    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
                }
            };
            // Hidden until an animation starts, so no rings show while idle.
            ripple.setVisibility(INVISIBLE);
            addView(ripple, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ripples.add(ripple);
        }
    }

    public void setRippleColor(int colorRes) {
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
        for (View ripple : ripples) {
            ripple.invalidate();
        }
    }

    public void startRippleAnimation() {
        // A running set is kept as it is, so a second set of animators never drives the same
        // views.
        if (animatorSet != null) {
            return;
        }
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < ripples.size(); i++) {
            View ripple = ripples.get(i);
            ripple.setVisibility(VISIBLE);
            // Spreads the starts evenly over one cycle: with 3 ripples and 3000 ms the delays are
            // 0, 1000 and 2000 ms, so a new ring starts every second.
            long delay = (long) i * DURATION / ripples.size();
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "scaleX", 0.3f, 1f), delay));
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "scaleY", 0.3f, 1f), delay));
            // Alpha falls from 0.8 to 0 while scale grows from 0.3 to 1, so each ring fades as it
            // widens.
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "alpha", 0.8f, 0f), delay));
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    public void stopRippleAnimation() {
        if (animatorSet != null) {
            animatorSet.end();
            // Cleared so that the next start builds a fresh set.
            animatorSet = null;
        }
        for (View ripple : ripples) {
            ripple.setVisibility(INVISIBLE);
        }
    }

    private static ObjectAnimator repeating(ObjectAnimator animator, long delay) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // The start delay applies only before the first run and repeats restart at once, so the
        // stagger between ripples stays in place.
        animator.setStartDelay(delay);
        animator.setDuration(DURATION);
        return animator;
    }
}
