/*
 * Stand-in for the uni-app host SDK's module base class (the SDK is not served by a public
 * registry). Only the members the plug-in's modules use; the host sets mUniSDKInstance.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
