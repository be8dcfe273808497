/*
 * Receives push messages and token changes. Each incoming message has its display fields resolved
 * from the notification payload first, then the data map, then fixed defaults. The message is
 * handed to the web layer before the check that skips the notification when the matching page is
 * already open, so the web app sees it even then. A rotated token is saved and forwarded to the
 * web layer.
 */
package com.brinovan.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and shows them as notifications.
 *
 * Data keys read: title, body, icon, url, tag, silent, badge,
 * conversation_id, total_unread.
 */
public class BrinoVanMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Uses the same "token" key that getToken writes. The forward to the web layer does
        // nothing when no plugin instance is live.
        PushCore.prefs(this).edit().putString("token", token).apply();
        PushPlugin.emitToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        RemoteMessage.Notification n = msg.getNotification();

        // first() skips null and empty values. A blank data "title" with no notification title
        // falls through to the fixed default.
        String title = first(n == null ? null : n.getTitle(), data.get("title"), "BrinoVan");
        String body = first(n == null ? null : n.getBody(), data.get("body"), "New message");
        String url = data.get("url");
        // An explicit tag wins. Otherwise conversation_id "42" gives "chat-42", so later messages
        // for that conversation replace its earlier notification.
        String tag = PushCore.tagFor(
                first(n == null ? null : n.getTag(), data.get("tag"), null),
                data.get("conversation_id"));
        int unread = 0;
        // total_unread is preferred over badge. Text that does not parse leaves 0, and show() then
        // sets no count.
        try { unread = Integer.parseInt(first(data.get("total_unread"), data.get("badge"), "0")); }
        catch (NumberFormatException ignored) { }

        // Forward to the web app.
        PushPlugin.emitMessage(data, title, body);

        // Already looking at this conversation - no notification.
        if (MainActivity.isShowingPath(PushCore.safePath(url))) return;

        // The avatar is downloaded inline before showing. Any failure yields null, and the
        // notification appears without a large icon.
        PushCore.show(this, title, body, tag, url, unread, isSilent(data),
                PushCore.loadAvatar(data.get("icon")));
    }

    private static boolean isSilent(Map<String, String> data) {
        String s = data.get("silent");
        return "1".equals(s) || "true".equals(s);
    }

    /**
     * The fallback c is returned as is, even when it is null.
     */
    private static String first(String a, String b, String c) {
        if (a != null && !a.isEmpty()) return a;
        if (b != null && !b.isEmpty()) return b;
        return c;
    }

}
