/*
 * Gives typed access to the activity_web layout: a progress bar, a loading text view and a web
 * view under a ConstraintLayout root. inflate creates the tree and passes its root to bind, which
 * resolves each child by id in turn and builds the holder only after all three are found. A
 * missing view stops construction with an exception that names the resource, so no partly filled
 * holder is ever returned.
 */
package com.welrenex.molpayxdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.welrenex.molpayxdk.R;

@SuppressWarnings("unused")
public final class ActivityWebBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ProgressBar pbLoading;

    @NonNull
    public final AppCompatTextView tvLoading;

    @NonNull
    public final WebView webView;

    @NonNull
    public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing false here and calling addView below means root is the inflated layout itself
        // rather than parent, so bind receives the view it expects; parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    private ActivityWebBinding(@NonNull ConstraintLayout rootView, @NonNull ProgressBar pbLoading,
            @NonNull AppCompatTextView tvLoading, @NonNull WebView webView) {
        this.rootView = rootView;
        this.pbLoading = pbLoading;
        this.tvLoading = tvLoading;
        this.webView = webView;
    }

    @NonNull
    public static ActivityWebBinding bind(@NonNull View rootView) {

        // id is reused for each lookup, so the error message names whichever view was not found.
        int id;

        id = R.id.pbLoading;
        ProgressBar pbLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
        if (pbLoading == null) {
            throw new NullPointerException(
                    "Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvLoading;
        AppCompatTextView tvLoading =
                (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
        if (tvLoading == null) {
            throw new NullPointerException(
                    "Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        id = R.id.webView;
        WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw new NullPointerException(
                    "Missing required view with ID: "
                            + rootView.getResources().getResourceName(id));
        }

        // The root must be a ConstraintLayout for this cast to succeed; otherwise it throws
        // ClassCastException.
        return new ActivityWebBinding((ConstraintLayout) rootView, pbLoading, tvLoading, webView);
    }
}
