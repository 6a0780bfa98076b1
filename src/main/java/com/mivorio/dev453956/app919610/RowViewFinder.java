/*
 * Maps a data-binding object to the header, title, subtitle, footer, icon and action views of a
 * RowBinding. Each finder tests the binding's type and then returns the matching generated field,
 * so callers can work with any ViewDataBinding through the ItemBindingUtils interface.
 */
package com.mivorio.dev453956.app919610;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev453956.app919610.databinding.RowBinding;

// Finds the views of a RowBinding.
public final class RowViewFinder implements ItemBindingUtils {
    @Override
    public View findHeaderView(ViewDataBinding binding) {
        if (binding instanceof RowBinding) {
            return ((RowBinding) binding).header;
        }
        // A binding of any other type, or null (instanceof is false for null), gives null rather
        // than a cast error.
        return null;
    }

    @Override
    public View findTitleView(ViewDataBinding binding) {
        if (binding instanceof RowBinding) {
            return ((RowBinding) binding).title;
        }
        return null;
    }

    @Override
    public View findSubtitleView(ViewDataBinding binding) {
        if (binding instanceof RowBinding) {
            return ((RowBinding) binding).subtitle;
        }
        return null;
    }

    @Override
    public View findFooterView(ViewDataBinding binding) {
        if (binding instanceof RowBinding) {
            return ((RowBinding) binding).footer;
        }
        return null;
    }

    @Override
    public View findIconView(ViewDataBinding binding) {
        if (binding instanceof RowBinding) {
            return ((RowBinding) binding).icon;
        }
        return null;
    }

    @Override
    public View findActionView(ViewDataBinding binding) {
        if (binding instanceof RowBinding) {
            return ((RowBinding) binding).action;
        }
        return null;
    }
}
