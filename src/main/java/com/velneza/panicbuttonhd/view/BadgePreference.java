/*
 * Shows a settings row whose title can carry a badge drawable at its end edge. The two-argument
 * constructor reads the drawable, a maximum width and height, and an initial show flag from XML
 * attributes. Each time the row is bound, the title is stretched to the row's width. The badge is
 * then either attached and shrunk to the size limits, or all compound drawables are removed,
 * according to the flag. setShowBadge only stores the flag, so a change appears on the next bind.
 */
package com.velneza.panicbuttonhd.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.utils.AppUtils;

public class BadgePreference extends Preference{

    private TextView titleView;
    private Drawable badge = null;

    private int mDrawableWidth;
    private int mDrawableHeight;
    private boolean isShowBadge;

    /**
     * Without attributes, badge stays null and isShowBadge false, so showDrawable never attaches
     * anything.
     */
    public BadgePreference(Context context) {
        super(context);
    }

    public BadgePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PreferencesBadge, 0, 0);
        try {
            // Attributes are read by index within the PreferencesBadge styleable. A missing size
            // stays -1, which the positive-only checks in showDrawable and
            // initCompoundDrawableSize treat as no limit.
            badge = AppCompatResources.getDrawable(context,
                    a.getResourceId(0, -1));

            mDrawableWidth = a.getDimensionPixelSize(2, -1);
            mDrawableHeight = a.getDimensionPixelSize(1, -1);
            isShowBadge = a.getBoolean(3, false);

        } finally {
            // Recycling in finally returns the TypedArray even if one of the lookups throws.
            a.recycle();
        }
    }

    public BadgePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        showDrawable(isShowBadge);
    }

    public void setShowBadge(boolean state) {

        this.isShowBadge = state;
    }

    private void showDrawable(boolean state) {

        if (state) {
            if (badge != null) {
                setBadge(badge);

                // Resizing runs only when at least one limit was set; otherwise the badge keeps
                // its intrinsic size.
                if (mDrawableWidth > 0 || mDrawableHeight > 0)
                    initCompoundDrawableSize();
            }

        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    null);
        }
    }

    private void setBadge(Drawable drawable) {

        badge = drawable;

        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, badge,
                null);

        // Adds 7 dp of end padding, converted to pixels, after the badge.
        titleView.setPaddingRelative(0, 0,
                Math.round(AppUtils.convertDpToPx(getContext(), 7)), 0);
    }

    // Shrinks the compound drawables to the configured maximum size, keeping their aspect ratio.
    private void initCompoundDrawableSize() {
        Drawable[] drawables = titleView.getCompoundDrawables();
        for (Drawable d : drawables) {
            if (d == null)
                continue;
            Rect bounds = d.getBounds();
            // Example: a 40x20 badge with a width limit of 30 and no height limit gives a ratio of
            // 0.5 and becomes 30x15. The height check then tests the already reduced height.
            float ratio = (float) bounds.height() / (float) bounds.width();
            float newW = bounds.width();
            float newH = bounds.height();
            if (mDrawableWidth > 0 && newW > mDrawableWidth) {
                newW = mDrawableWidth;
                newH = newW * ratio;
            }
            if (mDrawableHeight > 0 && newH > mDrawableHeight) {
                newH = mDrawableHeight;
                newW = newH / ratio;
            }
            // Only right and bottom move, so each drawable keeps its top-left corner.
            bounds.right = bounds.left + Math.round(newW);
            bounds.bottom = bounds.top + Math.round(newH);
            d.setBounds(bounds);

        }
        // Setting the drawables again makes the TextView use the new bounds. This variant keeps
        // the bounds as set, unlike the intrinsic-bounds call in setBadge.
        titleView.setCompoundDrawables(drawables[0], drawables[1],
                drawables[2], drawables[3]);

    }

}
