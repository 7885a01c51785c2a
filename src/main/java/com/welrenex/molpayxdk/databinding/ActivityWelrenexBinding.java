/*
 * Wraps the activity_welrenex layout, which holds two web views inside a RelativeLayout root.
 * inflate builds the tree and hands the root to bind; bind looks up MPMOLPayUI and then MPMainUI
 * by id and stops with an exception naming the first one that is absent. The resulting holder
 * exposes the root twice, once through getRoot and once as MPContainer.
 */
package com.welrenex.molpayxdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.welrenex.molpayxdk.R;

/**
 * Views of activity_welrenex; instances come only from inflate or bind.
 */
@SuppressWarnings("unused")
public final class ActivityWelrenexBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Same object as rootView, taken from the cast in bind.
     */
    @NonNull
    public final RelativeLayout MPContainer;

    @NonNull
    public final WebView MPMOLPayUI;

    @NonNull
    public final WebView MPMainUI;

    @NonNull
    public static ActivityWelrenexBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWelrenexBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // With attach false the inflater returns the layout's own top view; the addView below then
        // attaches it, and needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_welrenex, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    private ActivityWelrenexBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout MPContainer, @NonNull WebView MPMOLPayUI,
            @NonNull WebView MPMainUI) {
        this.rootView = rootView;
        this.MPContainer = MPContainer;
        this.MPMOLPayUI = MPMOLPayUI;
        this.MPMainUI = MPMainUI;
    }

    @NonNull
    public static ActivityWelrenexBinding bind(@NonNull View rootView) {
        // The root view doubles as the container layout.
        RelativeLayout MPContainer = (RelativeLayout) rootView;

        int id;

        // Lookups run in field order, so if both web views are absent the message names
        // MPMOLPayUI.
        id = R.id.MPMOLPayUI;
        WebView MPMOLPayUI = (WebView) ViewBindings.findChildViewById(rootView, id);
        if (MPMOLPayUI == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.MPMainUI;
        WebView MPMainUI = (WebView) ViewBindings.findChildViewById(rootView, id);
        if (MPMainUI == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // A root of any type other than RelativeLayout has already failed with ClassCastException
        // at the first cast, before either web view is searched.
        return new ActivityWelrenexBinding((RelativeLayout) rootView, MPContainer, MPMOLPayUI,
                MPMainUI);
    }
}
