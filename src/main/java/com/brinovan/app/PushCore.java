/*
 * Shared static helpers for native push. Firebase is started from a config held in private
 * preferences: refreshConfig fetches it, validates it and caches it, and initFromCache builds the
 * FirebaseApp from that cache. The two are synchronized on the class, so only one thread at a time
 * can fetch or initialise. Notifications go through show(), which first makes sure the channels
 * exist. It keys each notification by tag with id 0, which is also what cancel() removes. safePath
 * filters URLs both for the tap intent and for the messaging service's "already viewing" check.
 */
package com.brinovan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Shared helpers for native push: notification channels, Firebase setup from
 * a cached or fetched config, and notification display.
 */
final class PushCore {

    static final String TAG = "BrinoVanPush";
    static final String BASE = "https://chat.app.example";
    static final String CHANNEL_ID = "messages";
    static final String CHANNEL_SILENT_ID = "messages_silent";
    /**
     * The intent action and extra key that MainActivity receives when a notification is tapped.
     */
    static final String ACTION_OPEN = "com.brinovan.app.OPEN_URL";
    static final String EXTRA_URL = "brinovan_url";

    /**
     * This preferences file holds the cached Firebase "config" JSON and the last known "token".
     */
    private static final String PREFS = "brinovan_push";

    private PushCore() { }

    /**
     * Going through the application context means every caller, whether activity, service or
     * plugin, gets the same preferences file.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Idempotent, safe to call many times. Must never throw. */
    static void ensureChannel(Context ctx) {
        // Channels exist only from API 26. On older versions the builder's priority and defaults
        // in show() control sound and vibration instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Silent channel, used when conversation tones are off.
            if (nm.getNotificationChannel(CHANNEL_SILENT_ID) == null) {
                // The silent channel is created before the early return below, so it is still
                // added on installs where the main channel already exists.
                NotificationChannel silent = new NotificationChannel(
                        CHANNEL_SILENT_ID,
                        "Messages (silent)",
                        NotificationManager.IMPORTANCE_DEFAULT);
                silent.setDescription("Chat messages when conversation tones are off");
                // Once a channel exists, the system keeps its sound and vibration settings.
                // Editing these calls does not change channels already created on a device.
                silent.setSound(null, null);
                silent.enableVibration(false);
                silent.setVibrationPattern(null);
                silent.setShowBadge(true);
                silent.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                nm.createNotificationChannel(silent);
            }

            // If the main channel already exists, it is left untouched, which makes repeated calls
            // cheap.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Chat and group messages");
            ch.enableVibration(true);
            // Android reads this as a 0 ms wait, a 250 ms buzz, a 150 ms pause and a 250 ms buzz.
            ch.setVibrationPattern(new long[]{0, 250, 150, 250});
            ch.enableLights(true);
            ch.setLightColor(0xFF25D366);
            ch.setShowBadge(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ch.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            nm.createNotificationChannel(ch);
        } catch (Throwable t) {
            // Failures are logged, so that callers at app start and in show() keep running.
            Log.w(TAG, "channel", t);
        }
    }

    /**
     * Firebase counts as ready when any FirebaseApp exists. An exception counts as not ready.
     */
    static boolean firebaseReady(Context ctx) {
        try { return !FirebaseApp.getApps(ctx.getApplicationContext()).isEmpty(); }
        catch (Throwable t) { return false; }
    }

    /** Builds FirebaseApp from the cached config. No-op when already up. */
    static synchronized boolean initFromCache(Context ctx) {
        // Returns early if Firebase is already up. Initialising the default app a second time
        // throws, and synchronized stops two callers from racing past this check.
        if (firebaseReady(ctx)) return true;
        String js = prefs(ctx).getString("config", null);
        // With no cached config, push stays off and false is returned.
        if (js == null) return false;
        try {
            JSONObject o = new JSONObject(js);
            // getString throws if a key is missing. That lands in the catch and returns false.
            // refreshConfig writes the cache only when all four keys are non-empty.
            FirebaseOptions.Builder b = new FirebaseOptions.Builder()
                    .setApiKey(o.getString("apiKey"))
                    .setApplicationId(o.getString("appId"))
                    .setProjectId(o.getString("projectId"))
                    .setGcmSenderId(o.getString("senderId"));
            FirebaseApp.initializeApp(ctx.getApplicationContext(), b.build());
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Firebase init failed; push stays off", t);
            return false;
        }
    }

    /**
     * Fetches the remote Firebase config and caches it. Never throws: any
     * error leaves push in whatever state the cache allows.
     */
    static synchronized boolean refreshConfig(Context ctx) {
        // Every outcome ends in a return from initFromCache or firebaseReady. A failed fetch
        // therefore still reports whatever the existing cache can provide.
        HttpURLConnection c = null;
        try {
            URL u = new URL(BASE + "/push/fcm-config");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-Requested-With", "com.brinovan.app");
            // A non-200 reply keeps the old cache and tries to start from it.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return initFromCache(ctx);

            InputStream in = c.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The read loop stops once 64 KiB or more has been collected. A longer body is cut
            // off, and its JSON parse then falls into the catch.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && baos.size() < 65536) baos.write(buf, 0, n);

            JSONObject o = new JSONObject(baos.toString("UTF-8"));
            // When the server reports push as disabled, the cached config is deleted. A
            // FirebaseApp already running in this process stays up, so the return reports its
            // state.
            if (!o.optBoolean("enabled", false)) {
                prefs(ctx).edit().remove("config").apply();
                return firebaseReady(ctx);
            }
            JSONObject cfg = new JSONObject();
            // All four fields must be non-blank after trimming. One missing field leaves the
            // previous cache as it was.
            for (String k : new String[]{"apiKey", "appId", "projectId", "senderId"}) {
                String v = o.optString(k, "").trim();
                if (v.isEmpty()) return initFromCache(ctx);
                cfg.put(k, v);
            }
            // If Firebase is already running, initFromCache returns true at once. The newly cached
            // config is then used only from the next process start.
            prefs(ctx).edit().putString("config", cfg.toString()).apply();
            return initFromCache(ctx);
        } catch (Throwable t) {
            Log.i(TAG, "fcm-config not available: " + t);
            return initFromCache(ctx);
        } finally {
            // The connection is released on every path, including the early returns.
            if (c != null) c.disconnect();
        }
    }

    /** Keep only same-app relative paths; anything else yields null. */
    static String safePath(String url) {
        // For example, BASE + "/chat/7" becomes "/chat/7", while "//host/x", any other scheme or
        // host, and paths containing a backslash give null.
        if (url == null) return null;
        String u = url.trim();
        // Only BASE followed by "/" is stripped. BASE on its own does not start with "/" and gives
        // null.
        if (u.startsWith(BASE + "/")) u = u.substring(BASE.length());
        if (u.startsWith("/") && !u.startsWith("//") && !u.contains("\\")) return u;
        return null;
    }

    /**
     * The same rule is used by the service and by the plugin's clear(), so a tag built here can be
     * cancelled there.
     */
    static String tagFor(String preferred, String conversationId) {
        if (preferred != null && !preferred.isEmpty()) return preferred;
        if (conversationId != null && !conversationId.isEmpty()) return "chat-" + conversationId;
        return "brinovan";
    }

    static void show(
            Context ctx,
            String title,
            String body,
            String tag,
            String url,
            int unread,
            boolean silent,
            Bitmap largeIcon
    ) {
        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channels are checked first.
        ensureChannel(ctx);
        try {
            NotificationManagerCompat nmc = NotificationManagerCompat.from(ctx);
            // If the user has turned notifications off for the app, this returns without posting
            // or logging.
            if (!nmc.areNotificationsEnabled()) return;

            Intent i = new Intent(ctx, MainActivity.class);
            i.setAction(ACTION_OPEN);
            // SINGLE_TOP delivers the tap to a running MainActivity instead of stacking a new one.
            // NEW_TASK is needed when starting from a service context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String safe = safePath(url);
            // A URL that fails safePath adds no extra, so the tap just opens the app.
            if (safe != null) i.putExtra(EXTRA_URL, safe);

            // The request code comes from the tag, so each tag keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT makes a repeat for the same tag carry the newest URL.
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, tag.hashCode(), i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The channel decides behaviour on API 26 and later. The priority below matters only
            // on older versions.
            NotificationCompat.Builder b = new NotificationCompat.Builder(
                    ctx,
                    silent ? CHANNEL_SILENT_ID : CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setColor(0xFF123A60)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setPriority(silent
                            ? NotificationCompat.PRIORITY_DEFAULT
                            : NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setContentIntent(pi);

            if (largeIcon != null) b.setLargeIcon(largeIcon);

            if (silent) {
                b.setSilent(true);
            } else {
                // DEFAULT_ALL adds sound, vibration and lights on versions without channels. A
                // silent notification skips them per notification.
                b.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
            // A zero or negative unread value sets no badge count.
            if (unread > 0) b.setNumber(unread);

            // Same tag and id 0 replace the earlier notification.
            nmc.notify(tag, 0, b.build());
        } catch (SecurityException se) {
            // On API 33 and later, posting without POST_NOTIFICATIONS can throw here. That case is
            // logged and nothing is shown.
            Log.w(TAG, "no notification permission");
        } catch (Throwable t) {
            Log.w(TAG, "show", t);
        }
    }

    /**
     * Downloads and circle-crops the sender's avatar for use as the
     * notification's large icon. Relative paths are resolved against BASE;
     * only https URLs are fetched. Any failure returns null.
     */
    static Bitmap loadAvatar(String iconUrl) {
        // Returns null rather than throwing, so a missing avatar never blocks the notification.
        if (iconUrl == null) return null;
        String u = iconUrl.trim();
        // "/a.png" becomes BASE + "/a.png". "//x" is not rewritten and is then rejected because it
        // does not start with https.
        if (u.startsWith("/") && !u.startsWith("//")) u = BASE + u;
        if (!u.startsWith("https://")) return null;

        HttpURLConnection c = null;
        try {
            URL url = new URL(u);
            c = (HttpURLConnection) url.openConnection();
            // These timeouts are shorter than the config fetch because this runs before the
            // notification is shown.
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = c.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Give up on responses larger than 1 MiB.
            while ((n = in.read(buf)) > 0) {
                baos.write(buf, 0, n);
                // The download stops and returns null as soon as more than 1 MiB has been read.
                if (baos.size() > 1_048_576) return null;
            }
            byte[] bytes = baos.toByteArray();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels. If the data
            // cannot be decoded, the sizes stay negative, sample stays 1 and the full decode below
            // returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Downsample by powers of two while both sides stay at least 192px.
            int sample = 1;
            // For example, 1000x800 gives sample 2 (500 and 400 are both at least 192), then 4
            // (250 and 200), then stops because 125 is less than 192. The decode is then about
            // 250x200.
            while (bounds.outWidth / (sample * 2) >= 192 && bounds.outHeight / (sample * 2) >= 192) {
                sample *= 2;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (bmp == null) return null;

            // The output is a square with the length of the shorter side. The 250x200 example
            // gives 200x200.
            int size = Math.min(bmp.getWidth(), bmp.getHeight());
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // Shifts the image so the square is centred. In the example it moves 25 px left and 0
            // px vertically.
            m.setTranslate(-(bmp.getWidth() - size) / 2f, -(bmp.getHeight() - size) / 2f);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            // Pixels outside the circle stay transparent because the bitmap starts empty.
            new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            // The decoded source is freed because only the cropped copy is returned.
            bmp.recycle();
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Tag plus id 0 matches the key that show() posts under.
     */
    static void cancel(Context ctx, String tag) {
        try { NotificationManagerCompat.from(ctx).cancel(tag, 0); }
        catch (Throwable ignored) { }
    }

}
