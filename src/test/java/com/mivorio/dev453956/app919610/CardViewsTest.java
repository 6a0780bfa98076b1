/*
 * Tests the ViewUtils helpers for ConstraintLayout ratios and line height. It also tests the row
 * and panel view finders against the two bindings, including how each finder treats the other
 * binding and null.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev453956.app919610.databinding.PanelBinding;
import com.mivorio.dev453956.app919610.databinding.RowBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CardViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setDimensionRatioSetsTheRatioOnAViewInAConstraintLayout() {
        ConstraintLayout layout = new ConstraintLayout(context);
        View image = new View(context);
        image.setId(View.generateViewId());
        View other = new View(context);
        other.setId(View.generateViewId());
        // A size of 0 is ConstraintLayout's match-constraint size, which a dimension ratio needs.
        // The second view, sized 10 by 20, checks that only the target's params change.
        layout.addView(image, new ConstraintLayout.LayoutParams(0, 0));
        layout.addView(other, new ConstraintLayout.LayoutParams(10, 20));

        ViewUtils.setDimensionRatio(image, "16:9");

        assertEquals("16:9", ((ConstraintLayout.LayoutParams) image.getLayoutParams()).dimensionRatio);
        assertEquals(20, other.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void lineHeightInDpIsScaledByTheScreenDensity() {
        TextView dp = new TextView(context);
        TextView px = new TextView(context);

        ViewUtils.setLineHeightDp(dp, 20);
        ViewUtils.setLineHeightPx(px, 40);

        // The test compares the bottom padding the two calls leave, rather than reading a line
        // height.
        assertEquals(px.getPaddingBottom(), dp.getPaddingBottom());
    }

    @Test
    public void findersReturnTheirBindingsViewsAndNullForTheOtherBinding() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attach false, the null parent is never used, so each binding's root stands alone.
        RowBinding row = RowBinding.inflate(inflater, null, false);
        PanelBinding panel = PanelBinding.inflate(inflater, null, false);
        RowViewFinder rowFinder = new RowViewFinder();
        PanelViewFinder panelFinder = new PanelViewFinder();

        assertNotNull(row.title);
        // The finder must return the very view the binding's root holds, so this uses identity and
        // not equality.
        assertSame(row.getRoot().findViewById(R.id.title), rowFinder.findTitleView(row));
        assertSame(row.icon, rowFinder.findIconView(row));
        assertSame(row.action, rowFinder.findActionView(row));
        assertSame(panel.header, panelFinder.findHeaderView(panel));
        assertSame(panel.footer, panelFinder.findFooterView(panel));
        assertSame(panel.subtitle, panelFinder.findSubtitleView(panel));
        // Each finder accepts only its own binding type: a binding of the other type, or null,
        // gives null.
        assertNull(rowFinder.findTitleView(panel));
        assertNull(panelFinder.findActionView(row));
        assertNull(panelFinder.findIconView(null));
    }
}
