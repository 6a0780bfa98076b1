/*
 * Lets code that handles card bindings of several generated types reach their common parts through
 * one interface, instead of through each binding's own fields.
 */
package com.mivorio.dev453956.app919610;

import android.databinding.ViewDataBinding;
import android.view.View;

// Finds the views of a card binding; null when the binding is of another type.
public interface ItemBindingUtils {
    View findHeaderView(ViewDataBinding binding);

    View findTitleView(ViewDataBinding binding);

    View findSubtitleView(ViewDataBinding binding);

    View findFooterView(ViewDataBinding binding);

    View findIconView(ViewDataBinding binding);

    View findActionView(ViewDataBinding binding);
}
