package com.welrenex.molpayxdk;

import com.obrarel.ekyc110.R;

/**
 * Resource ids of the payment SDK's screens.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class layout {
        public static final int activity_googlepay = R.layout.activity_googlepay;
        public static final int activity_web = R.layout.activity_web;
        public static final int activity_welrenex = R.layout.activity_welrenex;

        private layout() {
        }
    }

    public static final class ViewIds {
        public static final int pbLoading = R.id.pbLoading;
        public static final int tvLoading = R.id.tvLoading;
        public static final int webView = R.id.webView;
        public static final int MPMOLPayUI = R.id.MPMOLPayUI;
        public static final int MPMainUI = R.id.MPMainUI;

        private ViewIds() {
        }
    }
}
