/*
 * Stand-in for the uni-app host SDK's permission helper: it asks the Activity for the permissions;
 * the answer comes back through the Activity to the module's onRequestPermissionsResult.
 */
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
