/*
 * Checks, under Robolectric, that LPAPIModule calls needing Android permissions hold their
 * callback until the permission request is answered, then answer it with a result code. The
 * callback keeps only each answer's "code" field, in order, so the asserted list shows which call
 * answered with what. answer() plays the user: it takes the Activity's last permission request,
 * checks its request code and hands the module one grant value for every permission.
 */
package com.syrovia.lpapi.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * init, requestBluetoothAuth and startDiscovery ask for the missing permissions and answer once the
 * user has.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleSetupTest {
    private final List<Object> answers = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            // The data must be a JSONObject; anything else throws here and fails the test.
            answers.add(((JSONObject) data).get("code"));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };
    private Activity activity;
    private LPAPIModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new LPAPIModule();
        // The module is built without the host, so its page instance is set here before any call.
        module.mUniSDKInstance = new AbsSDKInstance(activity);
    }

    private void answer(int grant) {
        // If the last call asked for nothing new, this is the earlier request answered again.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LPAPIBridge.REQUEST_CODE_PERMISSION, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void permissionsAreAskedForAndTheAnswerComesBack() {
        module.init(new JSONObject(), callback);
        assertTrue(answers.isEmpty());
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(2), answers);
        module.startDiscovery(new JSONObject(), callback);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(2, 5), answers);

        module.requestBluetoothAuth(new JSONObject(), callback);
        // Only the result array says granted; the Activity itself still lacks the permissions.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(2, 5, 0), answers);

        String[] all = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Once the application really holds them, the next call answers 0 at once, with no request
        // to answer.
        shadowOf(activity.getApplication()).grantPermissions(all);
        module.requestBluetoothAuth(new JSONObject(), callback);
        assertEquals(Arrays.asList(2, 5, 0, 0), answers);
    }
}
