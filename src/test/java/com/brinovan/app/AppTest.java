/*
 * Base class for the Robolectric tests. Before each test it registers a WebView package. Once per
 * JVM it starts a local HttpServer that answers from ROUTES, and it points every https URL at that
 * server through a process-wide stream handler factory. Static helpers let tests set the network
 * state, start MainActivity, run the main looper until a condition holds, call plugins through the
 * bridge, and answer started activities and permission dialogs. ROUTES is shared static state
 * cleared in each @Before, so subclasses register routes with serve only after that has run.
 */
package com.brinovan.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The phone's part for the tests: the device's WebView, the network, calls as the web app makes
 * them, and the app's server, stood up on 127.0.0.1 with every https URL pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** Path to {status, content type, body} that the test server answers (status 0: no answer); others get 404. */
    static final Map<String, Object[]> ROUTES = new ConcurrentHashMap<>();
    /**
     * Static and created only once, because URL.setURLStreamHandlerFactory may be set just once
     * per JVM, so the server and its port must outlive each test.
     */
    private static HttpServer server;

    Application app;

    @Before
    public void phone() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // Registers a current WebView provider package with this version, so code that asks which
        // WebView is installed gets an answer.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Routes from the previous test are dropped, while the server itself is reused.
        ROUTES.clear();
        if (server == null) {
            // Port 0 lets the OS pick a free port, which is read back after start.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Only the path is matched, so a query string does not change the route, and an
                // unknown path falls back to an empty 404.
                Object[] route = ROUTES.getOrDefault(exchange.getRequestURI().getPath(),
                        new Object[] {404, "text/plain", new byte[0]});
                if ((int) route[0] == 0) { // no server: the connection closes unanswered
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", (String) route[1]);
                byte[] body = (byte[]) route[2];
                // A length of -1 tells HttpServer there is no body at all; for example a route
                // with new byte[0] sends -1, while a 5-byte body sends 5.
                exchange.sendResponseHeaders((int) route[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            int port = server.getAddress().getPort();
            // Returning null for every protocol but https keeps the default handlers for http,
            // file and the rest, so only https is redirected.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
            });
        }
    }

    /**
     * Adds or replaces the answer for one exact path; status 0 makes the server close the
     * connection without answering.
     */
    static void serve(String path, int status, String type, byte[] body) {
        ROUTES.put(path, new Object[] {status, type, body});
    }

    /**
     * Sets the capabilities of the shadow's active network, which the app can read when it starts:
     * INTERNET always, and VALIDATED only when asked for.
     */
    static void online(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities(validated));
    }

    static NetworkCapabilities capabilities(boolean validated) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    /** Reports a network to the app's callback: onAvailable, or a capability change. */
    static void networkBack(MainActivity activity, Boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // null delivers a plain onAvailable; true or false deliver a capability change with or
            // without VALIDATED, always for network id 1.
            if (validated == null) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities(validated));
        }
        // Runs whatever the callbacks posted to the main looper, so the test sees the result at
        // once.
        idle();
    }

    static MainActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the bridge and its
        // WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String url(MainActivity activity) {
        return activity.getBridge().getWebView().getUrl();
    }

    static void idle() {
        // Runs the tasks queued on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, as the phone's main thread would run on. */
    static void until(BooleanSupplier done) {
        // Ten seconds of wall time, after which the assertion fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // A short sleep lets background threads make progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs any work posted by the step that made done true.
        idle();
    }

    /** Runs work on another thread, as FCM does, while the main looper runs. */
    static <T> T offMain(Supplier<T> work) {
        // A one-slot array carries the result out of the lambda; seeing the thread as ended orders
        // its write before this read.
        Object[] out = new Object[1];
        Thread t = new Thread(() -> out[0] = work.get());
        t.start();
        // The main looper keeps running while waiting, so work that the thread posts to the main
        // thread and waits on can complete.
        until(() -> !t.isAlive());
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    /**
     * Calls a plugin method through the bridge as the web app does. Each answer lands in the list:
     * {success, data} or {success:false, error:{message, code}}.
     */
    static List<JSObject> call(MainActivity activity, String plugin, String method, JSObject data) {
        List<JSObject> answers = new CopyOnWriteArrayList<>();
        // Only the response path is overridden, so each answer is recorded in the list instead of
        // being sent to JavaScript.
        MessageHandler handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                try {
                    JSObject answer = new JSObject();
                    // An answer counts as a success exactly when no error result came with it.
                    answer.put("success", error == null);
                    answer.put("data", success == null ? new JSObject() : new JSObject(success.toString()));
                    if (error != null) answer.put("error", new JSObject(error.toString()));
                    answers.add(answer);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        // nanoTime gives each call its own callback id.
        PluginCall call = new PluginCall(handler, plugin, "cb" + System.nanoTime(), method, data);
        activity.getBridge().callPluginMethod(plugin, method, call);
        // The list may still be empty here and fills when the plugin answers, possibly from
        // another thread, hence the copy-on-write list.
        return answers;
    }

    /** Answers the activity that the app started for a result, as the phone's other app does. */
    static Intent answerActivity(MainActivity activity, int resultCode, Intent data) {
        // Waits for an activity started for a result, then takes it, so a later call sees the one
        // after.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the result to the activity as if the started activity had finished with it.
        shadowOf(activity).receiveResult(request, resultCode, data);
        return request;
    }

    /** Answers the app's permission request as the phone's dialog does. */
    static void answerPermissions(MainActivity activity, boolean grant, String... permissions) {
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The plugin's thread marks the request as open just after starting it; an answer before
        // that would leave it open, and Android would refuse the next request.
        Handler plugins = ReflectionHelpers.getField(activity.getBridge(), "taskHandler");
        shadowOf(plugins.getLooper()).idle();
        // PERMISSION_GRANTED is 0, so the fresh array already means every permission was granted.
        int[] results = new int[permissions.length];
        if (grant) {
            // The grant is also recorded on the shadow application, so later permission checks
            // agree with the dialog's answer.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The names and results are passed in the extras that the platform's request-permissions
        // result carries.
        answerActivity(activity, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The first answer to a call, once it comes. */
    static JSObject answer(List<JSObject> answers) {
        // Later answers stay in the list; only the first is returned.
        until(() -> !answers.isEmpty());
        return answers.get(0);
    }

    static JSObject json(Object... keysAndValues) {
        JSObject o = new JSObject();
        // Keys and values alternate: an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }
}
