/*
 * Stand-in for Huawei Mobile Services' result codes (HMS Base), which are not served here.
 */
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = HuaweiApiAvailability.SUCCESS;
}
