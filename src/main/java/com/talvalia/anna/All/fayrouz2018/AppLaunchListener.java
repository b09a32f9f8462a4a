/*
 * Library callback that, when invoked, passes the package name to a.a() as a key/value pair and
 * then sends an app_launch event with the same value.
 */
package com.talvalia.anna.All.fayrouz2018;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.talvalia.anna.All.fayrouz2018");
        Map<String, String> map = new HashMap<>();
        map.put("package_name", "com.talvalia.anna.All.fayrouz2018");
        a.a("app_launch", map);
    }
}
