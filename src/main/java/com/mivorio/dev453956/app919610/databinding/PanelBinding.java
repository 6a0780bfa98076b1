/*
 * View holder for one card layout. inflate builds the layout, and the constructor looks up its six
 * views once, so callers read them as fields.
 */
package com.mivorio.dev453956.app919610.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev453956.app919610.R;

// Binding of the card layout card_wide_scrim_title_date_desc_auto_01.
public class PanelBinding extends ViewDataBinding {
    public final View header;
    public final TextView title;
    public final TextView subtitle;
    public final TextView footer;
    public final ImageView icon;
    public final View action;

    private PanelBinding(View root) {
        super(root);
        // findViewById gives null for an id the layout lacks, and each cast throws
        // ClassCastException if that view has another type.
        header = root.findViewById(R.id.header);
        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        footer = (TextView) root.findViewById(R.id.footer);
        icon = (ImageView) root.findViewById(R.id.icon);
        action = root.findViewById(R.id.action);
    }

    public static PanelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false still gives the root the parent's layout params. The root is
        // added by hand afterwards, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.card_wide_scrim_title_date_desc_auto_01, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new PanelBinding(root);
    }
}
