package com.mivorio.dev453956.app919610;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public final class ViewUtils {
    // Uses setBackground where available, setBackgroundDrawable otherwise.
    private static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16 (JELLY_BEAN). Earlier versions only have
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setBackgroundColor(View view, ColorItem color) {
        // Clear background on null or transparent color.
        if (color == null || color.value == 0) {
            setBackgroundCompat(view, null);
            return;
        }
        ColorDrawable bg = new ColorDrawable(color.value);
        setBackgroundCompat(view, bg);
    }

    // Copies the constraints of the parent ConstraintLayout, sets the view's dimension ratio and applies them.
    public static void setDimensionRatio(View view, String ratio) {
        // A null ratio, or a parent that is not a ConstraintLayout, leaves the view unchanged.
        if (ratio != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ConstraintLayout) {
                ConstraintLayout layout = (ConstraintLayout) parent;
                ConstraintSet constraints = new ConstraintSet();
                // Every child is recorded from its current layout params, so applying the set
                // changes nothing else for the other children. Any child without an id aborts the
                // whole call.
                constraints.clone(layout);
                constraints.setDimensionRatio(view.getId(), ratio);
                constraints.applyTo(layout);
            }
        }
    }


    // Converts the given height to whole pixels at the screen's density and calls setLineHeightPx.
    public static void setLineHeightDp(TextView textView, float heightDp) {
        // Adding 0.5 before truncation rounds to nearest for positive values: 18.5 gives 19 and
        // 18.4 gives 18.
        setLineHeightPx(textView, (int)(heightDp * textView.getResources().getDisplayMetrics().density + 0.5));
    }

    // Sets a TextView line height in pixels.
    public static void setLineHeightPx(TextView textView, int heightPx) {
        // Font padding is turned off so the bottom padding set below decides the line spacing.
        textView.setIncludeFontPadding(false);

        Paint textPaint = textView.getPaint();
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // Bottom padding is the height minus the font descent, but at least the font's bottom.
        int paddingBottom = (heightPx - metrics.descent);
        if (paddingBottom < metrics.bottom) {
            paddingBottom = metrics.bottom;
        }
        // Use the calculated padding.
        textView.setPadding(
                textView.getPaddingLeft(),
                textView.getPaddingTop(),
                textView.getPaddingRight(),
                paddingBottom);
    }

    // Set a NPE-resistant text color.
    public static void setTextColorSafe(TextView target, ColorStateList color) {
        // A null target or color does nothing.
        if (target != null && color != null) {
            target.setTextColor(color);
        }
    }
}
