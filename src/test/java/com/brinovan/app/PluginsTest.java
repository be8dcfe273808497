/*
 * Tests four of the plugins through the bridge as the web app calls them: device settings, the
 * contacts picker, the gallery list and the secure-window switch. One Provider class is registered
 * under both the contacts and media authorities. It answers queries from static rows, emails and a
 * generated PNG that each test sets, and it records the last query's arguments so tests can check
 * limit, offset, selection and sort. The @Before resets that static state and starts a fresh
 * MainActivity; dialogs and the picker are answered with AppTest's helpers, and plugin answers are
 * read from the list that call returns.
 */
package com.brinovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PluginsTest extends AppTest {

    private static final String[] MEDIA = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};

    /** The phone's contacts and media providers: they answer from the rows that a test gives. */
    public static class Provider extends ContentProvider {
        /**
         * Rows returned for every query that is not an email query; each row's length must match
         * the projection the plugin asks for, or MatrixCursor.addRow throws.
         */
        static Object[][] rows;
        /**
         * Email by contact id: the first selection argument of an email query is looked up here,
         * and a missing entry gives an empty cursor.
         */
        static final Map<String, String> EMAILS = new HashMap<>();
        /**
         * Arguments of the last query, kept so tests can inspect sort, limit, offset and
         * selection.
         */
        static Bundle asked;
        /**
         * File streamed for image URIs; URIs whose path has no /images/ segment throw
         * FileNotFoundException.
         */
        static File image;
        /**
         * When set, every query throws, so a plugin reaches its read-failure path.
         */
        static boolean fail;

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            if (fail) throw new IllegalStateException("provider down");
            asked = args;
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                String email = EMAILS.get(args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)[0]);
                if (email != null) cursor.addRow(new Object[] {email});
            } else {
                for (Object[] row : rows) cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
            if (!uri.getPath().contains("/images/")) throw new FileNotFoundException(uri.toString());
            // Length -1 means the descriptor runs to the end of the file.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The older query form is folded into the Bundle form, so asked is set whichever form
            // the caller uses.
            return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;

    @Before
    public void providers() throws Exception {
        // All statics are reset so one test's rows, emails or failure can't leak into the next.
        Provider.rows = new Object[0][];
        Provider.EMAILS.clear();
        Provider.asked = null;
        Provider.fail = false;
        Provider.image = new File(app.getCacheDir(), "photo.png");
        // A real 64 by 48 PNG is written so that thumbnail code has an image to decode.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", Provider.image);
        // Both authorities use the same class; the URI decides which branch of query answers.
        Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
        Robolectric.setupContentProvider(Provider.class, "media");
        // Started only after the providers are registered.
        activity = start(null);
    }

    private List<JSObject> call(String plugin, String method, JSObject data) {
        return call(activity, plugin, method, data);
    }

    private static JSObject data(JSObject answer) {
        return answer.getJSObject("data");
    }

    private JSObject pickAnswered(int resultCode, Intent result) {
        // pick starts the system picker for a result; answering that activity completes the call.
        List<JSObject> answers = call("ContactsPicker", "pick", json());
        Intent picker = answerActivity(activity, resultCode, result);
        // The picker must be ACTION_PICK over phone numbers.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        return answer(answers);
    }

    private static Intent picked() {
        // A data-row URI under the contacts authority, answered from rows.
        return new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/3"));
    }

    @Test
    public void openAppSettingsStartsThisAppsSettingsPage() {
        // The call resolves once the intent is started; the intent must name this package's
        // details page and carry NEW_TASK.
        assertTrue(answer(call("BrinoVanDeviceSettings", "openAppSettings", json())).getBool("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.brinovan.app", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pickGivesThePickedContact() {
        // With contacts already granted, no dialog appears and the picker opens at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A row of name, phone and contact id; the id is the key that the email query looks up.
        Provider.rows = new Object[][] {{"Ana Rao", "+91 98765 43210", "11"}};
        Provider.EMAILS.put("11", "ana@example.com");
        JSObject contact = data(pickAnswered(Activity.RESULT_OK, picked()));
        assertFalse(contact.getBool("cancelled"));
        assertEquals("Ana Rao", contact.getString("name"));
        assertEquals("+91 98765 43210", contact.getString("phone"));
        assertEquals("ana@example.com", contact.getString("email"));
    }

    @Test
    public void pickGivesEmptyEmailOrCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Provider.rows = new Object[][] {{"Ben", "123", "12"}};
        // No email for id 12 gives an empty string, not a missing field.
        assertEquals("", data(pickAnswered(Activity.RESULT_OK, picked())).getString("email"));
        // A cancelled pick resolves with cancelled true and no contact fields.
        JSObject back = data(pickAnswered(Activity.RESULT_CANCELED, null));
        assertTrue(back.getBool("cancelled"));
        assertFalse(back.has("name"));
    }

    @Test
    public void pickAsksForContactsThenPicksOrRejects() {
        Provider.rows = new Object[][] {{"Ana Rao", "1", "11"}};
        List<JSObject> denied = call("ContactsPicker", "pick", json());
        // Denied, the call is rejected.
        answerPermissions(activity, false, Manifest.permission.READ_CONTACTS);
        assertFalse(answer(denied).getBool("success"));

        List<JSObject> granted = call("ContactsPicker", "pick", json());
        // Granted, the same kind of call goes on to open the picker, which is then answered.
        answerPermissions(activity, true, Manifest.permission.READ_CONTACTS);
        answerActivity(activity, Activity.RESULT_OK, picked());
        assertEquals("Ana Rao", data(answer(granted)).getString("name"));
    }

    @Test
    public void listGivesAPageOfItemsWithTheirAlbums() throws Exception {
        shadowOf(app).grantPermissions(MEDIA);
        // Column order as the assertions read it: id, media type (1 image, 3 video), mime, name,
        // size, width, height, duration, date taken, date added, bucket name, bucket id.
        Provider.rows = new Object[][] {
            {7, 1, "image/jpeg", "a.jpg", 2048, 640, 480, 0, 0, 1000, "Camera", "b1"},
            {5, 3, "video/mp4", "v.mp4", 9000, 1280, 720, 4000, 1_500_000, 900, null, null},
            {4, 1, "image/png", "b.png", 100, 64, 48, 0, 800_000, 800, "Camera", "b1"},
        };
        JSObject page = data(answer(call("BrinoVanGallery", "list", json("inlineThumbs", true))));
        assertEquals(3, page.getInt("count"));
        assertEquals(0, page.getInt("offset"));
        assertFalse(page.getBool("limited"));
        JSONObject image = page.getJSONArray("items").getJSONObject(0);
        // The id is i or v plus the row id, and the URI is built under the images or video
        // collection.
        assertEquals("i7", image.getString("id"));
        assertEquals("content://media/external/images/media/7", image.getString("uri"));
        assertEquals("image", image.getString("type"));
        assertEquals("image/jpeg", image.getString("mime"));
        assertEquals("a.jpg", image.getString("name"));
        assertEquals(2048, image.getLong("size"));
        assertEquals(640, image.getInt("width"));
        assertEquals(480, image.getInt("height"));
        // A date taken of 0 falls back to date added times 1000, so 1000 becomes 1,000,000, while
        // the video's 1,500,000 is kept.
        assertEquals(1_000_000, image.getLong("dateTaken"));
        assertEquals("Camera", image.getString("bucket"));
        assertEquals("b1", image.getString("bucketId"));
        // An image carries no duration; the video's 4000 is kept.
        assertFalse(image.has("duration"));
        // With inlineThumbs the image gets both a thumbnail file and an inline JPEG data URI.
        assertTrue(new File(image.getString("thumb")).length() > 0);
        assertTrue(image.getString("thumbData").startsWith("data:image/jpeg;base64,/9j/"));
        JSONObject video = page.getJSONArray("items").getJSONObject(1);
        assertEquals("v5", video.getString("id"));
        assertEquals("content://media/external/video/media/5", video.getString("uri"));
        assertEquals(4000, video.getLong("duration"));
        assertEquals(1_500_000, video.getLong("dateTaken"));
        // A row with no bucket falls into an album named Phone with id 0.
        assertEquals("Phone", video.getString("bucket"));
        assertEquals("0", video.getString("bucketId"));
        // The video has no thumb here; the provider streams only image URIs.
        assertFalse(video.has("thumb"));

        JSONArray albums = page.getJSONArray("albums");
        // Two albums: b1 with both images, and Phone with the video.
        assertEquals(2, albums.length());
        assertEquals("b1", albums.getJSONObject(0).getString("id"));
        assertEquals(2, albums.getJSONObject(0).getInt("count"));
        // b1's cover is the thumb of its first listed item, the image i7.
        assertEquals(image.getString("thumb"), albums.getJSONObject(0).getString("cover"));
        assertEquals("Phone", albums.getJSONObject(1).getString("name"));
        assertEquals(1, albums.getJSONObject(1).getInt("count"));
        // Phone has no cover, as its only item has no thumb.
        assertFalse(albums.getJSONObject(1).has("cover"));
        // The provider is asked for newest first by date_added.
        assertEquals(ContentResolver.QUERY_SORT_DIRECTION_DESCENDING,
                Provider.asked.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION));
        assertEquals("date_added", Provider.asked.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)[0]);
    }

    @Test
    public void listAsksTheProviderForAClampedPageOfTheWantedType() {
        shadowOf(app).grantPermissions(MEDIA);
        // Out-of-range input is clamped: limit 5000 becomes 1000 and offset -20 becomes 0.
        answer(call("BrinoVanGallery", "list", json("limit", 5000, "offset", -20, "type", "image", "bucketId", "b1")));
        assertEquals(1000, Provider.asked.getInt(ContentResolver.QUERY_ARG_LIMIT));
        assertEquals(0, Provider.asked.getInt(ContentResolver.QUERY_ARG_OFFSET));
        // type image becomes media_type 1, and bucketId is passed as a bound argument instead of
        // inlined text.
        assertEquals("media_type=1 AND bucket_id=?", Provider.asked.getString(ContentResolver.QUERY_ARG_SQL_SELECTION));
        assertEquals("b1", Provider.asked.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)[0]);

        answer(call("BrinoVanGallery", "list", json("limit", 0, "offset", 40, "type", "video")));
        // limit 0 is raised to 1; a positive offset passes through unchanged.
        assertEquals(1, Provider.asked.getInt(ContentResolver.QUERY_ARG_LIMIT));
        assertEquals(40, Provider.asked.getInt(ContentResolver.QUERY_ARG_OFFSET));
        assertEquals("media_type=3", Provider.asked.getString(ContentResolver.QUERY_ARG_SQL_SELECTION));

        // An unknown type lists both images and videos, with the default limit of 300 and no
        // selection arguments.
        answer(call("BrinoVanGallery", "list", json("type", "gif")));
        assertEquals(300, Provider.asked.getInt(ContentResolver.QUERY_ARG_LIMIT));
        assertEquals("media_type IN (1,3)", Provider.asked.getString(ContentResolver.QUERY_ARG_SQL_SELECTION));
        assertNull(Provider.asked.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS));
    }

    @Test
    public void listIsLimitedUnderThePartialGrantOnly() {
        // Only the partial grant is held, so the list resolves with limited true.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        assertTrue(data(answer(call("BrinoVanGallery", "list", json()))).getBool("limited"));
    }

    @Test
    public void listAsksThenRejectsDeniedOrReadFailed() {
        List<JSObject> denied = call("BrinoVanGallery", "list", json());
        // All three media permissions are asked for; denying them rejects the call with code
        // DENIED.
        answerPermissions(activity, false, MEDIA[0], MEDIA[1], "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        assertEquals("DENIED", answer(denied).getJSObject("error").getString("code"));

        // With permission granted, a provider that throws makes the call reject with READ_FAILED.
        Provider.fail = true;
        List<JSObject> failed = call("BrinoVanGallery", "list", json());
        answerPermissions(activity, true, MEDIA);
        assertEquals("READ_FAILED", answer(failed).getJSObject("error").getString("code"));
    }

    private boolean secure() {
        // Reads FLAG_SECURE straight from the window's attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void setSecureSetsFlagSecure() {
        // The answer echoes the state that was just set.
        assertTrue(data(answer(call("BrinoVanSecure", "setSecure", json("enabled", true)))).getBool("enabled"));
        assertTrue(secure());
    }

    @Test
    public void secureIsClearedByFalseMissingOrANewPage() {
        answer(call("BrinoVanSecure", "setSecure", json("enabled", true)));
        assertFalse(data(answer(call("BrinoVanSecure", "setSecure", json("enabled", false)))).getBool("enabled"));
        assertFalse(secure());
        answer(call("BrinoVanSecure", "setSecure", json("enabled", true)));
        // A call without enabled clears the flag, just as false does.
        answer(call("BrinoVanSecure", "setSecure", json()));
        assertFalse(secure());
        answer(call("BrinoVanSecure", "setSecure", json("enabled", true)));
        WebView webView = activity.getBridge().getWebView();
        // A page starting in the WebView client clears the flag without any call.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://chat.app.example/c/2", null);
        assertFalse(secure());
        // isSupported answers true on this Robolectric device.
        assertTrue(data(answer(call("BrinoVanSecure", "isSupported", json()))).getBool("supported"));
    }
}
