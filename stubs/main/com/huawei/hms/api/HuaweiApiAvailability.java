/*
 * Stand-in for Huawei Mobile Services' availability check (HMS Base), which is not served here.
 * HMS counts as missing unless a run or test sets the system property hms.available to true.
 */
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return Boolean.getBoolean("hms.available") ? SUCCESS : SERVICE_MISSING;
    }
}
