/*
 * Stand-in for androidx.core's ContextCompat (androidx is not served by the registries here):
 * asks the Context whether this process holds the permission.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
