/*
 * Drives the push feature under Robolectric from three sides: plugin calls made through the
 * inherited call and answer helpers, messages passed to the messaging service by deliver, and
 * server replies faked with serve. Results are read back from the shadow NotificationManager, from
 * the plugin's prefs and from the intents the activity starts. Tests that need a token first seed
 * CONFIG into the prefs or serve a config, because without one getToken reports push as disabled.
 * The Firebase classes used here make tokens locally, so no network or Play services are involved.
 */
package com.brinovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.WebViewListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PushTest extends AppTest {

    /**
     * A config in the form the cache keeps: trimmed values and no enabled flag, as the
     * refreshConfig test below checks against it.
     */
    static final String CONFIG = "{\"apiKey\":\"key\",\"appId\":\"1:42:android:abc\",\"projectId\":\"brinovan\",\"senderId\":\"42\"}";

    /**
     * Builds a message shaped like FCM's extras, with from and google.message_id always set. The
     * varargs are read as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * on the last key. Keys starting with gcm.notification. form the notification part, and the
     * remaining non-reserved keys become data.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle extras = new Bundle();
        extras.putString("from", "42");
        extras.putString("google.message_id", "m");
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(extras);
    }

    /** Delivers a message to the app's service off the main thread, as FCM does. */
    private static void deliver(RemoteMessage message) {
        // setupService also runs onCreate, so each delivery reaches a freshly created service.
        BrinoVanMessagingService service = Robolectric.setupService(BrinoVanMessagingService.class);
        offMain(() -> {
            service.onMessageReceived(message);
            return null;
        });
    }

    /**
     * The notification posted under this tag with id 0, or null when none is showing; tests use
     * null both for "never posted" and for "cancelled".
     */
    private Notification posted(String tag) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, 0);
    }

    /**
     * A black PNG of the given size, encoded with the JVM's ImageIO because the test runs
     * off-device, used as avatar download content.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void getTokenResolvesOneTokenOnceConfigured() {
        // Seeding a cached config is what lets getToken start Firebase; the next test shows that
        // without it getToken reports enabled false and no token.
        PushCore.prefs(app).edit().putString("config", CONFIG).commit();
        MainActivity activity = start(null);
        JSObject first = answer(call(activity, "BrinoVanPush", "getToken", json())).getJSObject("data");
        assertTrue(first.getBool("enabled"));
        String token = first.getString("token");
        assertFalse(token.isEmpty());
        assertEquals(token, PushCore.prefs(app).getString("token", null));
        // A second call must return the same token, not a new one, and that token must also match
        // the one saved in the plugin's prefs.
        JSObject second = answer(call(activity, "BrinoVanPush", "getToken", json())).getJSObject("data");
        assertEquals(token, second.getString("token"));
    }

    @Test
    public void getTokenResolvesDisabledWithoutConfig() {
        JSObject data = answer(call(start(null), "BrinoVanPush", "getToken", json())).getJSObject("data");
        assertFalse(data.getBool("enabled"));
        assertFalse(data.has("token"));
    }

    @Test
    public void bridgeScriptGoesIntoPagesOfTheAppsOrigin() throws Exception {
        assertEquals("/c/42", PushCore.safePath("https://chat.app.example/c/42"));
        online(true);
        Bridge bridge = start(null).getBridge();
        WebView webView = bridge.getWebView();
        webView.loadUrl("https://chat.app.example/c/42");
        // The WebView reports the page loaded at 100 %, which Robolectric's WebView never does.
        List<WebViewListener> listeners = ReflectionHelpers.callInstanceMethod(bridge, "getWebViewListeners");
        // Every registered listener is told the page loaded. After that, the last JavaScript
        // evaluated in the WebView must equal the whole bridge asset, byte for byte.
        for (WebViewListener listener : listeners) listener.onPageLoaded(webView);
        try (InputStream in = app.getAssets().open("brinovan-push-bridge.js")) {
            assertEquals(new String(in.readAllBytes(), "UTF-8"), shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void refreshConfigCachesAnEnabledConfigAndStartsFirebase() throws Exception {
        // The served apiKey is padded with spaces and enabled is true; the assertion below expects
        // the cache to hold the trimmed key and no enabled flag, exactly as in CONFIG.
        serve("/push/fcm-config", 200, "application/json", ("{\"enabled\":true,\"apiKey\":\" key \","
                + "\"appId\":\"1:42:android:abc\",\"projectId\":\"brinovan\",\"senderId\":\"42\"}").getBytes());
        assertTrue(PushCore.refreshConfig(app));
        assertEquals(new JSONObject(CONFIG).toString(),
                new JSONObject(PushCore.prefs(app).getString("config", null)).toString());
        // refreshConfig must also have started Firebase for this Application, which the
        // FirebaseApp stub reports only for the current application context.
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }

    @Test
    public void refreshConfigKeepsTheCacheOnABlankKeyAndDropsItWhenDisabled() {
        PushCore.prefs(app).edit().putString("config", CONFIG).commit();
        // A blank apiKey (a single space) still returns true but leaves the earlier cache as it
        // was; enabled false then removes the cache entirely.
        serve("/push/fcm-config", 200, "application/json",
                "{\"enabled\":true,\"apiKey\":\" \",\"appId\":\"a\",\"projectId\":\"p\",\"senderId\":\"s\"}".getBytes());
        assertTrue(PushCore.refreshConfig(app));
        assertEquals(CONFIG, PushCore.prefs(app).getString("config", null));
        serve("/push/fcm-config", 200, "application/json", "{\"enabled\":false}".getBytes());
        PushCore.refreshConfig(app);
        assertNull(PushCore.prefs(app).getString("config", null));
    }

    @Test
    public void refreshConfigFallsBackToTheCacheOnAServerError() {
        // A 503 with nothing cached gives false. Once a config is cached, the same failure gives
        // true, so the result tells whether a usable config exists, not whether the fetch worked.
        serve("/push/fcm-config", 503, "text/plain", "down".getBytes());
        assertFalse(PushCore.refreshConfig(app));
        PushCore.prefs(app).edit().putString("config", CONFIG).commit();
        assertTrue(PushCore.refreshConfig(app));
    }

    @Test
    public void refreshConfigFallsBackToTheCacheWithoutAServer() {
        // The same rule holds when no server answers at all.
        serve("/push/fcm-config", 0, "", new byte[0]);
        assertFalse(PushCore.refreshConfig(app));
        PushCore.prefs(app).edit().putString("config", CONFIG).commit();
        assertTrue(PushCore.refreshConfig(app));
    }

    @Test
    public void messageIsNotifiedAndPassedToTheWebApp() {
        // The controller is kept so that the activity can be torn down later in this test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<JSObject> events = call(controller.get(), "BrinoVanPush", "addListener", json("eventName", "message"));
        deliver(message("gcm.notification.title", "Ana", "gcm.notification.body", "Hi there",
                "conversation_id", "5", "url", "/c/5"));
        // With a conversation_id and no tag, the notification is tagged "chat-" plus the id, here
        // chat-5.
        Notification n = posted("chat-5");
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi there", n.extras.getString(Notification.EXTRA_TEXT));
        JSObject event = answer(events).getJSObject("data");
        assertEquals("Ana", event.getString("title"));
        assertEquals("Hi there", event.getString("body"));
        assertEquals("/c/5", event.getJSObject("data").getString("url"));
        // The data handed to the web app has FCM's own keys such as from filtered out.
        assertFalse(event.getJSObject("data").has("from"));

        // After the activity is destroyed, a further message must not reach the listener, so
        // events still holds only the first one.
        controller.pause().stop().destroy();
        deliver(message("gcm.notification.title", "Ana", "gcm.notification.body", "Bye"));
        assertEquals(1, events.size());
    }

    @Test
    public void notificationFieldsBeatDataFieldsAndEmptyCountsAsMissing() {
        // An empty notification title counts as missing, so the data title wins, while a non-empty
        // notification body beats the data body.
        deliver(message("gcm.notification.title", "", "title", "Data title",
                "gcm.notification.body", "Note body", "body", "Data body", "tag", "t1"));
        assertEquals("Data title", posted("t1").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Note body", posted("t1").extras.getString(Notification.EXTRA_TEXT));
        // With no usable title or body, the defaults "BrinoVan" and "New message" apply. The
        // notification tag t2 beats the data tag t3, so nothing is posted under t3.
        deliver(message("gcm.notification.tag", "t2", "tag", "t3", "title", ""));
        assertEquals("BrinoVan", posted("t2").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New message", posted("t2").extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted("t3"));
    }

    @Test
    public void tagUnreadCountAndChannelFollowTheData() {
        // total_unread 3 beats badge 9. Without total_unread, badge 4 is used, and a non-numeric
        // total_unread gives 0.
        deliver(message("tag", "t1", "conversation_id", "5", "total_unread", "3", "badge", "9"));
        assertEquals(3, posted("t1").number);
        assertEquals(PushCore.CHANNEL_ID, posted("t1").getChannelId());
        // silent "1" and "true" both pick the silent channel, but "TRUE" further down does not, so
        // the match is case-sensitive. With neither tag nor conversation_id, the tag falls back to
        // brinovan.
        deliver(message("conversation_id", "6", "badge", "4", "silent", "1"));
        assertEquals(4, posted("chat-6").number);
        assertEquals(PushCore.CHANNEL_SILENT_ID, posted("chat-6").getChannelId());
        deliver(message("conversation_id", "7", "silent", "true"));
        assertEquals(PushCore.CHANNEL_SILENT_ID, posted("chat-7").getChannelId());
        deliver(message("total_unread", "many", "silent", "TRUE"));
        assertEquals(0, posted("brinovan").number);
        assertEquals(PushCore.CHANNEL_ID, posted("brinovan").getChannelId());
    }

    @Test
    public void tapOpensOnlyASafePath() {
        // The tap intent targets MainActivity and carries only the path /c/5 of an app-origin URL.
        // A URL on another host leaves out the URL extra altogether.
        deliver(message("tag", "safe", "url", "https://chat.app.example/c/5"));
        Intent tap = shadowOf(posted("safe").contentIntent).getSavedIntent();
        assertEquals("/c/5", tap.getStringExtra(PushCore.EXTRA_URL));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        deliver(message("tag", "unsafe", "url", "https://evil.example/c/5"));
        assertFalse(shadowOf(posted("unsafe").contentIntent).getSavedIntent().hasExtra(PushCore.EXTRA_URL));
    }

    @Test
    public void noNotificationForTheConversationOnScreen() {
        online(true);
        // The activity is opened on /c/42 the way a notification tap would open it. A message for
        // that same conversation must post nothing, while conversation 43 still notifies.
        start(new Intent().putExtra(PushCore.EXTRA_URL, "/c/42"));
        deliver(message("conversation_id", "42", "url", "/c/42"));
        assertNull(posted("chat-42"));
        deliver(message("conversation_id", "43", "url", "/c/43"));
        assertNotNull(posted("chat-43"));
    }

    @Test
    public void avatarIsACircleOfTheShorterSideAfterDownsampling() throws Exception {
        // A 1000 x 800 image comes back as a 200 x 200 bitmap, with the circle taken from the
        // shorter side. The corner pixel (0,0) falls outside the circle and is transparent, and
        // the centre (100,100) is opaque.
        serve("/u/ana.png", 200, "image/png", png(1000, 800));
        Bitmap avatar = PushCore.loadAvatar("/u/ana.png");
        assertEquals(200, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
        assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
        assertEquals(255, Color.alpha(avatar.getPixel(100, 100)));
        deliver(message("tag", "t", "icon", "/u/ana.png"));
        assertNotNull(posted("t").getLargeIcon());
    }

    @Test
    public void avatarFailuresDropOnlyTheIcon() throws Exception {
        serve("/u/ana.png", 200, "image/png", png(300, 300));
        // An https URL on another host loads, while plain http and protocol-relative URLs give
        // null.
        assertNotNull(PushCore.loadAvatar("https://cdn.example/u/ana.png"));
        assertNull(PushCore.loadAvatar("http://cdn.example/u/ana.png"));
        assertNull(PushCore.loadAvatar("//cdn.example/u/ana.png"));
        serve("/u/text", 200, "text/plain", "no image".getBytes());
        assertNull(PushCore.loadAvatar("/u/text"));
        // This is a valid PNG padded with zeros to 1,100,000 bytes. It is rejected for its
        // download size alone, since the same PNG at its own length loads.
        serve("/u/big.png", 200, "image/png", Arrays.copyOf(png(300, 300), 1_100_000));
        assertNull(PushCore.loadAvatar("/u/big.png"));
        // A failed avatar still lets the notification be posted, only without a large icon.
        deliver(message("tag", "t", "icon", "/u/text"));
        assertNull(posted("t").getLargeIcon());
    }

    @Test
    public void newTokenIsStoredAndKeptForALaterListener() {
        MainActivity activity = start(null);
        // The token arrives before any listener exists, so the plugin must store it and replay it
        // to a token listener added later.
        Robolectric.setupService(BrinoVanMessagingService.class).onNewToken("tok-1");
        assertEquals("tok-1", PushCore.prefs(app).getString("token", null));
        JSObject event = answer(call(activity, "BrinoVanPush", "addListener", json("eventName", "token")));
        assertEquals("tok-1", event.getJSObject("data").getString("token"));
    }

    @Test
    public void requestPermissionResolvesAtOnceWhenGrantedElseAfterAsking() {
        MainActivity activity = start(null);
        // The first request waits for the permission dialog, answered here as granted. The second
        // resolves at once and opens no activity for a result.
        List<JSObject> asked = call(activity, "BrinoVanPush", "requestPermission", json());
        answerPermissions(activity, true, Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", answer(asked).getJSObject("data").getString("permission"));

        JSObject now = answer(call(activity, "BrinoVanPush", "requestPermission", json()));
        assertEquals("granted", now.getJSObject("data").getString("permission"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void clearCancelsByTagOrEitherConversationIdKey() {
        MainActivity activity = start(null);
        // This posts notifications under the tags t, chat-5 and chat-6. clear accepts a tag,
        // conversationId or conversation_id and cancels only the matching one.
        deliver(message("tag", "t"));
        deliver(message("conversation_id", "5"));
        deliver(message("conversation_id", "6"));
        answer(call(activity, "BrinoVanPush", "clear", json("tag", "t")));
        answer(call(activity, "BrinoVanPush", "clear", json("conversationId", "5")));
        assertNull(posted("t"));
        assertNull(posted("chat-5"));
        assertNotNull(posted("chat-6"));
        answer(call(activity, "BrinoVanPush", "clear", json("conversation_id", "6")));
        assertNull(posted("chat-6"));
    }

    @Test
    public void openSettingsStartsTheAppsNotificationSettings() {
        MainActivity activity = start(null);
        // openSettings resolves with success true and opens the system's notification settings for
        // this package.
        assertTrue(answer(call(activity, "BrinoVanPush", "openSettings", json())).getBool("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.brinovan.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
