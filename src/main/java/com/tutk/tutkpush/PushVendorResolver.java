/*
 * Chooses a push type name from Build.MANUFACTURER through the singleton INSTANCE, logging the
 * manufacturer on each call. Five manufacturer names each map to a type of the same lower-case
 * spelling. Any other manufacturer keeps the initial default type.
 */
package com.tutk.tutkpush;

import android.os.Build;

import kotlin.text.StringsKt;

public final class PushVendorResolver {
    private PushVendorResolver() {
        super();
    }

    /**
     * resolve push type from the device manufacturer
     *
     * @return push type with vendor
     */
    public final String getPushType() {
        String brand = Build.MANUFACTURER;
        String desc = " manufacturer = " + brand;
        PushLog.INSTANCE.info("getPushType", desc);
        String pushType = "jiguang";
        // The third argument makes the match case-insensitive, so an upper-case manufacturer
        // string still maps to the lower-case type name. The first match wins.
        if (StringsKt.equals("xiaomi", brand, true)) {
            pushType = "xiaomi";
        } else if (StringsKt.equals("huawei", brand, true)) {
            pushType = "huawei";
        } else if (StringsKt.equals("oppo", brand, true)) {
            pushType = "oppo";
        } else if (StringsKt.equals("vivo", brand, true)) {
            pushType = "vivo";
        } else if (StringsKt.equals("meizu", brand, true)) {
            pushType = "meizu";
        }

        return pushType;
    }

    public static final PushVendorResolver INSTANCE = new PushVendorResolver();
}
