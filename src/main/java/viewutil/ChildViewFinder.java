package viewutil;

import android.view.View;

import androidx.viewbinding.ViewBindings;

/**
 * Finds a view binding's child views.
 */
public final class ChildViewFinder {
    private ChildViewFinder() {
    }

    public static View findChildViewById(View rootView, int id) {
        return ViewBindings.findChildViewById(rootView, id);
    }
}
