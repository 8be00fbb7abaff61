/*
 * The uni-app host: a plain stand-in of the host program, not rebuilt. Under Robolectric it builds
 * an Activity, sets up the printer stand-in, loads the module classes that package.json names, and
 * runs a JSON script of calls and waits, printing every returned value and callback answer as it
 * comes; as in uni-app, a callback answered with invoke is spent and takes no more answers.
 * It answers permission requests as the script says and writes page data URLs as PNG files (out/).
 *
 *   mvn -B -q test -Dtest=UniAppHost -Dscript=examples/print-label.json
 */
package com.syrovia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrovia.standin.PrinterStandIn;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private static final String PNG_DATA_URL = "data:image/png;base64,";
    private static final long TICK_MS = 5;

    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private Activity activity;
    private boolean grant;
    private ShadowActivity.PermissionsRequest answered;
    private int pageFiles;

    @Test
    public void run() throws Exception {
        Path scriptPath = Path.of(System.getProperty("script", "examples/print-label.json"));
        JSONObject script = JSON.parseObject(Files.readString(scriptPath, StandardCharsets.UTF_8));
        grant = !"deny".equalsIgnoreCase(script.getString("permissions"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> printers = script.getJSONArray("printers").toJavaList(String.class);
        PrinterStandIn printer = new PrinterStandIn(activity, printers.toArray(new String[0]));
        System.out.println("host: script " + scriptPath + ", printers " + printers + ", permissions " + (grant ? "granted" : "denied"));

        // The plug-in's registration file, as uni-app reads it from the plug-in's root.
        JSONObject registration = JSON.parseObject(Files.readString(Path.of("package.json"), StandardCharsets.UTF_8));
        JSONArray plugins = registration.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new AbsSDKInstance(activity);
            modules.put(plugin.getString("name"), module);
            System.out.println("host: module " + plugin.getString("name") + " = " + plugin.getString("class"));
        }

        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.containsKey("wait")) {
                pass(step.getLongValue("wait"));
            } else {
                call(step.getString("module"), step.getString("method"), step.getJSONObject("args"));
                pass(50);
            }
        }
        System.out.println(printer.summary());
    }

    /** Calls a @UniJSMethod: uiThread methods on the main thread, the others on a "JS" thread. */
    private void call(String moduleName, String methodName, JSONObject args) throws Exception {
        String label = moduleName + "." + methodName;
        UniModule module = modules.get(moduleName);
        Method method = module == null ? null : Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class))
                .findFirst().orElse(null);
        if (method == null) {
            print(label, "no such module method");
            return;
        }
        JSONObject options = args == null ? new JSONObject() : args;
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            // As in uni-app, a callback answered with invoke is released: later answers to it are dropped.
            UniJSCallback callback = new UniJSCallback() {
                private final AtomicBoolean spent = new AtomicBoolean();

                @Override
                public void invoke(Object data) {
                    if (!spent.getAndSet(true)) {
                        print(label, data);
                    }
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    if (!spent.get()) {
                        print(label, data);
                    }
                }
            };
            invoke(label, () -> method.invoke(module, options, callback));
            return;
        }
        Thread js = new Thread(() -> invoke(label, () -> print(label, method.invoke(module, options))), "JS");
        js.start();
        // The main looper keeps running while the call blocks (the sync openPrinter waits for the link).
        while (js.isAlive()) {
            tick();
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private void invoke(String label, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            synchronized (this) {
                System.out.println(label + " threw " + cause);
                cause.printStackTrace(System.out);
            }
        }
    }

    /** Lets ms pass in real time (background threads) and on the main looper (broadcasts, timers). */
    private void pass(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += TICK_MS) {
            tick();
        }
    }

    private void tick() throws InterruptedException {
        Thread.sleep(TICK_MS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        answerPermissions();
    }

    /** Answers a new permission request as the user would and hands the result to every module. */
    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        String[] permissions = request.requestedPermissions;
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("host: " + (grant ? "granted " : "denied ") + String.join(", ", permissions));
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, permissions, results);
        }
    }

    private synchronized void print(String label, Object data) {
        System.out.println(label + " -> " + JSON.toJSONString(writePages(data)));
    }

    /** A copy of value with every PNG data URL in it written to out/page-N.png and named by that file. */
    private Object writePages(Object value) {
        if (value instanceof String && ((String) value).startsWith(PNG_DATA_URL)) {
            try {
                Path file = Path.of("out", "page-" + (++pageFiles) + ".png");
                Files.createDirectories(file.getParent());
                Files.write(file, Base64.getMimeDecoder().decode(((String) value).substring(PNG_DATA_URL.length())));
                return file.toString();
            } catch (Exception e) {
                return "page not written: " + e;
            }
        } else if (value instanceof Map) {
            JSONObject copy = new JSONObject(true);
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(String.valueOf(k), writePages(v)));
            return copy;
        } else if (value instanceof List) {
            JSONArray copy = new JSONArray();
            ((List<?>) value).forEach(v -> copy.add(writePages(v)));
            return copy;
        }
        return value;
    }
}
