/*
 * Binds the activity_googlepay layout to a typed holder: inflate builds the view tree and hands
 * its root to bind, which looks up the one progress bar by id and wraps it together with the root.
 * Callers keep the returned object and reach views through its field and getRoot.
 */
package com.welrenex.molpayxdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.welrenex.molpayxdk.R;

@SuppressWarnings("unused")
public final class ActivityGooglepayBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ProgressBar pbLoading;

    @NonNull
    public static ActivityGooglepayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGooglepayBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and then calling addView keeps root as the layout's own top
        // view, which bind needs; a null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.activity_googlepay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    private ActivityGooglepayBinding(@NonNull RelativeLayout rootView,
            @NonNull ProgressBar pbLoading) {
        this.rootView = rootView;
        this.pbLoading = pbLoading;
    }

    @NonNull
    public static ActivityGooglepayBinding bind(@NonNull View rootView) {

        int id;

        id = R.id.pbLoading;
        ProgressBar pbLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
        if (pbLoading == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast requires the layout's top view to be a RelativeLayout; any other type fails
        // here with ClassCastException.
        return new ActivityGooglepayBinding((RelativeLayout) rootView, pbLoading);
    }
}
