/*
 * Checks MainActivity and the application on a Robolectric phone: which page loads offline or
 * online, and how network callbacks and notification taps change the loaded URL. It also checks
 * how intent extras become a path, when the web cache is cleared, how downloads and window insets
 * are handled, that the notification channels exist, and that Firebase starts only from a stored
 * config. Network state is set through AppTest before an activity starts, or reported afterwards
 * through the activity's network callback.
 */
package com.brinovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    /**
     * The page loaded when no validated network is seen at start.
     */
    private static final String OFFLINE = "file:///android_asset/public/offline.html?startup=1";

    private static Intent tap(String path) {
        // Builds the intent that a notification tap sends, carrying the conversation path to open.
        return new Intent(PushCore.ACTION_OPEN).putExtra(PushCore.EXTRA_URL, path);
    }

    @Test
    public void startsOfflineWithAllFivePlugins() {
        MainActivity activity = start(null);
        // With no capabilities set, the app starts on the offline page.
        assertEquals(OFFLINE, url(activity));
        for (String plugin : new String[] {"ContactsPicker", "BrinoVanDeviceSettings", "BrinoVanPush",
                "BrinoVanGallery", "BrinoVanSecure"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void startsOnlineWithTheInstallSourceInTheUserAgent() {
        // The active network is validated before start, so the app's page loads directly.
        online(true);
        MainActivity activity = start(null);
        assertEquals("https://chat.app.example", url(activity));
        assertTrue(activity.getBridge().getWebView().getSettings().getUserAgentString()
                .endsWith(" BrinoVanInstaller/apk"));

        // A new activity is needed because the user agent is read at start; with the vending
        // package as installer the suffix becomes play instead of apk.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(),
                "com.android.vending", "com.android.vending");
        assertTrue(start(null).getBridge().getWebView().getSettings().getUserAgentString()
                .endsWith(" BrinoVanInstaller/play"));
    }

    @Test
    public void offlinePageGivesWayToTheAppOnceTheNetworkIsValidated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A capability change without VALIDATED leaves the offline page in place.
        networkBack(activity, false);
        assertEquals(OFFLINE, url(activity));
        networkBack(activity, true);
        assertEquals("https://chat.app.example", url(activity));

        // Once the app page is showing, a later network callback must not navigate away from the
        // page the user is on.
        activity.getBridge().getWebView().loadUrl("https://chat.app.example/c/1");
        networkBack(activity, null);
        assertEquals("https://chat.app.example/c/1", url(activity));

        // Tearing down the activity must unregister its network callback, so the shadow's list is
        // empty afterwards.
        controller.pause().stop().destroy();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void notificationTapAtLaunchOpensItsConversation() {
        // Offline, the tapped path waits; a later onAvailable opens that path instead of the app's
        // root.
        MainActivity offline = start(tap("/c/7"));
        assertEquals(OFFLINE, url(offline));
        networkBack(offline, null);
        assertEquals("https://chat.app.example/c/7", url(offline));

        online(true);
        // Online at start, the tapped path loads directly.
        assertEquals("https://chat.app.example/c/7", url(start(tap("/c/7"))));
    }

    @Test
    public void notificationTapWhileRunningNavigatesOrWaitsForTheNetwork() {
        ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent hands the tap to the already running activity.
        offline.newIntent(tap("/c/8"));
        assertEquals(OFFLINE, url(offline.get()));
        networkBack(offline.get(), null);
        assertEquals("https://chat.app.example/c/8", url(offline.get()));

        online(true);
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        running.newIntent(tap("/c/9"));
        assertEquals("https://chat.app.example/c/9", url(running.get()));
    }

    @Test
    public void pathFromIntentTakesOnlySafePathsFromAppOrPushExtras() {
        // brinovan_url wins when url is also present.
        assertEquals("/c/1", MainActivity.pathFromIntent(new Intent().putExtra("brinovan_url", "/c/1")
                .putExtra("url", "/c/2")));
        // A bare url extra is taken only next to an extra that marks a push message: a message id,
        // a conversation_id or a notification field.
        assertNull(MainActivity.pathFromIntent(new Intent().putExtra("url", "/c/2")));
        assertEquals("/c/2", MainActivity.pathFromIntent(new Intent().putExtra("url", "/c/2")
                .putExtra("google.message_id", "m")));
        assertEquals("/c/2", MainActivity.pathFromIntent(new Intent().putExtra("url", "/c/2")
                .putExtra("conversation_id", "2")));
        assertEquals("/c/2", MainActivity.pathFromIntent(new Intent().putExtra("url", "/c/2")
                .putExtra("gcm.notification.title", "t")));
        // A non-String value, a path starting with two slashes or a slash and backslash, a full
        // URL, or no extra at all each give null.
        assertNull(MainActivity.pathFromIntent(new Intent().putExtra("brinovan_url", 7)));
        assertNull(MainActivity.pathFromIntent(new Intent().putExtra("brinovan_url", "//evil.example/c")));
        assertNull(MainActivity.pathFromIntent(new Intent().putExtra("brinovan_url", "/\\evil.example")));
        assertNull(MainActivity.pathFromIntent(new Intent().putExtra("brinovan_url", "https://evil.example/c/1")));
        assertNull(MainActivity.pathFromIntent(new Intent()));
    }

    @Test
    public void isShowingPathComparesPathsOfTheResumedApp() {
        online(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().getBridge().getWebView();
        webView.loadUrl("https://chat.app.example/c/42/?x#m");
        // Called off the main thread; query, fragment and a trailing slash are ignored, so /c/42?y
        // matches a page at /c/42/?x#m.
        assertTrue(offMain(() -> MainActivity.isShowingPath("/c/42?y")));
        assertTrue(offMain(() -> MainActivity.isShowingPath("/c/42/")));
        // A prefix does not match: /c/4 is not /c/42.
        assertFalse(offMain(() -> MainActivity.isShowingPath("/c/4")));
        // A host that only begins with the app's host must not count as the app.
        webView.loadUrl("https://chat.app.example.evil/c/42");
        assertFalse(offMain(() -> MainActivity.isShowingPath("/c/42")));
        webView.loadUrl("https://chat.app.example/c/42");
        // After pause the activity is no longer resumed, so even the same path is not reported.
        controller.pause();
        assertFalse(offMain(() -> MainActivity.isShowingPath("/c/42")));
    }

    @Test
    public void webCacheIsClearedOnFirstLaunchAndNewVersionOnly() {
        // The first start clears the cache; the second start finds the same version stored and
        // keeps the cache.
        assertTrue(shadowOf(start(null).getBridge().getWebView()).wasClearCacheCalled());
        assertFalse(shadowOf(start(null).getBridge().getWebView()).wasClearCacheCalled());
        // A stored version name different from the current one makes the next start clear the
        // cache again.
        app.getSharedPreferences("brinovan_web_cache", 0).edit().putString("native_version_name", "0.9").commit();
        assertTrue(shadowOf(start(null).getBridge().getWebView()).wasClearCacheCalled());
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        MainActivity activity = start(null);
        // Calls the WebView's download listener directly, as a tapped download link would.
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
                .onDownloadStart("https://chat.app.example/f/a.pdf", "ua", "attachment", "application/pdf", 10);
        // The download is handed off as an ACTION_VIEW intent on the same URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://chat.app.example/f/a.pdf", view.getDataString());
    }

    @Test
    public void bottomPaddingIsTheLargerOfBarsAndKeyboard() {
        View content = start(null).findViewById(android.R.id.content);
        // The bars give 24 at the top and 48 at the bottom.
        Insets bars = Insets.of(0, 24, 0, 48);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars).build());
        assertEquals(48, content.getPaddingBottom());
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        // With an 800 keyboard inset the bottom padding becomes max(48, 800) = 800, while the top
        // stays at the bars' 24.
        assertEquals(800, content.getPaddingBottom());
        assertEquals(24, content.getPaddingTop());
    }

    @Test
    public void appMakesBothChannelsAndStartsFirebaseFromACachedConfigOnly() {
        // The channels come from the application's onCreate, which has already run when the test
        // starts.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel loud = nm.getNotificationChannel(PushCore.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, loud.getImportance());
        assertNotNull(loud.getSound());
        assertNull(nm.getNotificationChannel(PushCore.CHANNEL_SILENT_ID).getSound());
        // No Firebase app exists while no config is stored.
        assertTrue(FirebaseApp.getApps(app).isEmpty());

        // After a config is stored in the push preferences, calling onCreate again initialises
        // Firebase.
        PushCore.prefs(app).edit().putString("config", PushTest.CONFIG).commit();
        ((BrinoVanApp) app).onCreate();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }
}
