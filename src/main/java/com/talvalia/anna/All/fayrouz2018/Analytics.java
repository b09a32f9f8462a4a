/*
 * Sends named events carrying a map of this app's package name through the imported library; each
 * method first checks a.a() and does nothing when it returns false.
 */
package com.talvalia.anna.All.fayrouz2018;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {
    public static void trackPageView(String pageName) {
        if (a.a()) {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.talvalia.anna.All.fayrouz2018");
            // A null or empty page name leaves out activity_type, so the page_view event carries
            // only package_name.
            if (pageName != null && !pageName.equals("")) {
                map.put("activity_type", pageName);
            }
            a.a("page_view", map);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void startSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.talvalia.anna.All.fayrouz2018");
            a.a("banner_ad", map);
        }
    }
}
