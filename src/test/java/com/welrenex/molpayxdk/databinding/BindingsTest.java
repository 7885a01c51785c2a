/*
 * Checks the generated view-binding classes against their layouts. Each binding field must be the
 * same view that findViewById finds under the binding's root. inflate with attachToParent set must
 * attach the root to the given parent. bind on a layout that lacks a required view must throw a
 * NullPointerException naming the full resource ID.
 */
package com.welrenex.molpayxdk.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obrarel.ekyc110.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /**
     * Inflates with AppCompat's light no-action-bar theme applied over the application context.
     */
    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar));

    @Test
    public void googlePayBindingHandsBackItsViews() {
        ActivityGooglepayBinding binding = ActivityGooglepayBinding.inflate(inflater);
        assertSame(binding.pbLoading, binding.getRoot().findViewById(R.id.pbLoading));
    }

    @Test
    public void webBindingInflatesIntoAParent() {
        FrameLayout parent = new FrameLayout(inflater.getContext());
        // With attachToParent true, the binding's root ends up as a child of the FrameLayout
        // passed in.
        ActivityWebBinding binding = ActivityWebBinding.inflate(inflater, parent, true);
        assertSame(parent, binding.getRoot().getParent());
        assertNotNull(binding.pbLoading);
        assertSame(binding.tvLoading, binding.getRoot().findViewById(R.id.tvLoading));
        assertSame(binding.webView, binding.getRoot().findViewById(R.id.webView));
    }

    @Test
    public void welrenexBindingHandsBackBothWebViews() {
        // A null parent with attachToParent false gives a detached root that can still be
        // searched.
        ActivityWelrenexBinding binding = ActivityWelrenexBinding.inflate(inflater, null, false);
        assertSame(binding.MPMOLPayUI, binding.getRoot().findViewById(R.id.MPMOLPayUI));
        assertSame(binding.MPMainUI, binding.getRoot().findViewById(R.id.MPMainUI));
    }

    @Test
    public void bindingALayoutWithoutTheViewNamesTheMissingId() {
        RelativeLayout empty = new RelativeLayout(inflater.getContext());
        // The empty RelativeLayout has no children, so the required pbLoading lookup fails and its
        // full resource name appears in the message.
        NullPointerException e = assertThrows(NullPointerException.class, () -> ActivityGooglepayBinding.bind(empty));
        assertEquals("Missing required view with ID: com.obrarel.ekyc110:id/pbLoading", e.getMessage());
    }
}
