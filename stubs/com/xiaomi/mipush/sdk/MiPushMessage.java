// Stand-in for Xiaomi MiPush's MiPushMessage (not served): a message whose custom fields travel
// under "extra" when it is turned into a Bundle. The tap screen checks for one; only MiPush
// delivers them, so on this app's FCM flavour none arrives.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;

public class MiPushMessage implements Serializable {
    private final HashMap<String, String> extra = new HashMap<>();

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra", extra);
        return bundle;
    }
}
