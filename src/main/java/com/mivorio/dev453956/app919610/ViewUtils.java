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
            setBackgroundCompat(view, (Drawable)null);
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
                int childCount = layout.getChildCount();
                constraints.a.clear();

                // Every child is recorded from its current layout params, so applying the set
                // changes nothing else for the other children.
                for(int i = 0; i < childCount; ++i) {
                    View child = layout.getChildAt(i);
                    ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams)child.getLayoutParams();
                    int childId = child.getId();
                    // -1 is View.NO_ID. Any child without an id aborts the whole call.
                    if (childId == -1) {
                        throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
                    }

                    if (!constraints.a.containsKey(childId)) {
                        constraints.a.put(childId, new ConstraintSet.Constraint((byte) 0));
                    }

                    ConstraintSet.Constraint constraint = constraints.a.get(childId);
                    constraint.a(childId, param);
                    constraint.J = child.getVisibility();
                    // Transform properties are copied only on API 17 and above. API 21 adds
                    // translation Z.
                    if (Build.VERSION.SDK_INT >= 17) {
                        constraint.U = child.getAlpha();
                        constraint.X = child.getRotation();
                        constraint.Y = child.getRotationX();
                        constraint.Z = child.getRotationY();
                        constraint.aa = child.getScaleX();
                        constraint.ab = child.getScaleY();
                        float pivotX = child.getPivotX();
                        float pivotY = child.getPivotY();
                        // A pivot of (0,0) is not copied.
                        if (pivotX != 0.0D || pivotY != 0.0D) {
                            constraint.ac = pivotX;
                            constraint.ad = pivotY;
                        }

                        constraint.ae = child.getTranslationX();
                        constraint.af = child.getTranslationY();
                        if (Build.VERSION.SDK_INT >= 21) {
                            constraint.ag = child.getTranslationZ();
                            if (constraint.V) {
                                constraint.W = child.getElevation();
                            }
                        }
                    }
                }
                // The target view gets its own entry even if it was not listed among the children.
                int viewId = view.getId();
                if (!constraints.a.containsKey(viewId)) {
                    constraints.a.put(viewId, new ConstraintSet.Constraint((byte) 0));
                }
                ConstraintSet.Constraint control = constraints.a.get(viewId);
                control.w = ratio;
                constraints.a((ConstraintLayout) parent);
            }
        }
    }


    // Rounds the given height to whole pixels and calls setLineHeightPx.
    public static void setLineHeightDp(TextView textView, float heightDp) {
        // Adding 0.5 before truncation rounds to nearest for positive values: 18.5 gives 19 and
        // 18.4 gives 18.
        setLineHeightPx(textView, (int)(heightDp + 0.5));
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
