/*
 * Stand-in for the data-binding runtime's ViewDataBinding, which no registry here serves. It only
 * holds the root view that the app's hand-written bindings (PanelBinding, RowBinding) are made from.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    // The outermost view of the bound layout.
    public View getRoot() {
        return root;
    }
}
