// Stand-in for the support library's obfuscated context helper (a name that no registry serves), written from the
// screens' calls: it hands on to the real ContextCompat.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
