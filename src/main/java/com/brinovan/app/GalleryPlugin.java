/*
 * Pages through the device's images and videos in MediaStore and resolves with item metadata,
 * cached JPEG thumbnail paths and per-album counts. list checks access with granted(), requests
 * the aliases that fit the OS version when access is missing, and continues in permissionResult.
 * Both paths reach listNow, which clamps the paging options and runs query on the bridge executor.
 * query builds a newest-first selection with limit and offset, turns each row into an item, and
 * gets a thumbnail file from thumbnail, which reuses an existing file in the cache directory or
 * writes a new one. Items are grouped into albums by bucket ID.
 */
package com.brinovan.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/* ----------------------------------------------------------------------------
 * GalleryPlugin — reads the device photo/video library through MediaStore.
 *
 * All reading runs on a background executor, so paging never blocks the UI.
 * Thumbnails are small cached JPEGs.
 *
 * Permission model:
 *   • Android 12 and lower → READ_EXTERNAL_STORAGE
 *   • Android 13           → READ_MEDIA_IMAGES (+ READ_MEDIA_VIDEO)
 *   • Android 14+          → the same permission, BUT the user may grant only
 *                            "selected photos". When only the partial grant is
 *                            held, the call STILL RESOLVES with whatever is
 *                            accessible and `limited: true`.
 * ---------------------------------------------------------------------------- */
@CapacitorPlugin(
    name = "BrinoVanGallery",
    permissions = {
        @Permission(alias = "media", strings = { "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO" }),
        @Permission(alias = "mediaPartial", strings = { "android.permission.READ_MEDIA_VISUAL_USER_SELECTED" }),
        @Permission(alias = "storage", strings = { "android.permission.READ_EXTERNAL_STORAGE" })
    }
)
public class GalleryPlugin extends Plugin {

    // Edge length in pixels passed to loadThumbnail on Android 10 and later; the older MINI_KIND
    // paths do not use it.
    private static final int THUMB = 256;

    // API 33 and later checks the "media" alias; older versions check "storage".
    private String alias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media" : "storage";
    }

    // Full access to photos/videos.
    private boolean granted() {
        // A full grant on the alias for this OS version is enough.
        if (getPermissionState(alias()) == PermissionState.GRANTED) return true;
        // Android 14+: a "selected photos only" grant lands on the partial
        // alias. Treat it as granted too — we read what we can.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && getPermissionState("mediaPartial") == PermissionState.GRANTED;
    }

    // True when access exists but is restricted to user-selected items.
    private boolean limited() {
        // This is true only when the partial grant is held without the full grant, so limited()
        // being true implies granted() is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && getPermissionState(alias()) != PermissionState.GRANTED
            && getPermissionState("mediaPartial") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void list(final PluginCall call) {
        if (!granted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Requesting both aliases together lets the system dialog offer the "selected
                // photos" choice.
                requestPermissionForAliases(new String[] { "media", "mediaPartial" }, call, "permissionResult");
            } else {
                requestPermissionForAlias(alias(), call, "permissionResult");
            }
            return;
        }
        listNow(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        // granted() also accepts the partial grant, so a "selected photos" answer goes on to
        // listing.
        if (!granted()) {
            call.reject("Photos permission nahi mili. App settings → Permissions → Photos & videos allow karein.", "DENIED");
            return;
        }
        listNow(call);
    }

    private void listNow(final PluginCall call) {
        // The limit is clamped to 1..1000 with a default of 300; for example, 5000 becomes 1000
        // and 0 becomes 1.
        final int limit = Math.max(1, Math.min(1000, call.getInt("limit", 300)));
        // A negative offset becomes 0.
        final int offset = Math.max(0, call.getInt("offset", 0));
        final String mediaType = call.getString("type", "all"); // image | video | all
        final String bucketId = call.getString("bucketId", null); // null → no album filter
        // false (default): the result carries only `thumb` file paths.
        // true: also embed base64 `thumbData` for each item.
        final boolean inlineThumbs = Boolean.TRUE.equals(call.getBoolean("inlineThumbs", false));
        // The query and thumbnail work run off the UI thread, and the call is resolved or rejected
        // from the executor thread.
        getBridge().execute(() -> {
            try {
                call.resolve(query(limit, offset, mediaType, bucketId, inlineThumbs));
            } catch (Exception e) {
                // Any exception from query, including thumbnail or JSON errors that escape it,
                // rejects the call with code READ_FAILED.
                call.reject("Gallery read nahi ho payi: " + e.getMessage(), "READ_FAILED", e);
            }
        });
    }

    private JSObject query(int limit, int offset, String mediaType, String bucketId,
                           boolean inlineThumbs) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        // The Files collection on the "external" volume holds both images and videos, so one limit
        // and offset pages across both types together.
        Uri uri = MediaStore.Files.getContentUri("external");
        // The projection order defines the column indices 0–11 read in the loop below.
        String[] projection = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.BUCKET_ID,
        };

        // The media type values are integer constants written into the SQL; only bucketId comes
        // from the caller, and it is bound through "?".
        StringBuilder where = new StringBuilder();
        if ("image".equals(mediaType)) {
            where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if ("video".equals(mediaType)) {
            where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        } else {
            where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "," +
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")");
        }
        String[] whereArgs = null;
        // An empty bucketId is treated the same as null, so no album filter is applied.
        if (bucketId != null && !bucketId.isEmpty()) {
            where.append(" AND " + MediaStore.Files.FileColumns.BUCKET_ID + "=?");
            whereArgs = new String[] { bucketId };
        }

        Cursor cursor;
        // On API 30 and later, sort, limit and offset go in the query Bundle; older versions
        // append them to the sort string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle args = new Bundle();
            args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where.toString());
            if (whereArgs != null) args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, whereArgs);
            args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                new String[] { MediaStore.Files.FileColumns.DATE_ADDED });
            args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            args.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
            cursor = resolver.query(uri, projection, args, null);
        } else {
            // For example, a limit of 300 and an offset of 600 produce "date_added DESC LIMIT 300
            // OFFSET 600".
            String sort = MediaStore.Files.FileColumns.DATE_ADDED + " DESC" +
                " LIMIT " + limit + " OFFSET " + offset;
            cursor = resolver.query(uri, projection, where.toString(), whereArgs, sort);
        }

        JSArray items = new JSArray();
        // LinkedHashMap keeps albums in the order they are first seen, which is newest-first
        // because of the sort.
        Map<String, JSObject> albums = new LinkedHashMap<>();
        // The directory lives in the cache dir, so thumbnails written here are reused by later
        // calls until the system or the user clears the cache.
        File thumbDir = new File(getContext().getCacheDir(), "sv-gallery-thumbs");
        if (!thumbDir.exists()) thumbDir.mkdirs();

        // query may return null; the result then has no items and no albums.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int type = cursor.getInt(1);
                    // The selection admits only images and videos, so any row that is not a video
                    // is treated as an image.
                    boolean isVideo = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    // The URI is built on the collection for its type, and that URI is what
                    // loadThumbnail and the caller receive.
                    Uri itemUri = ContentUris.withAppendedId(
                        isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id);
                    long dateTaken = cursor.getLong(8);
                    // DATE_TAKEN is in milliseconds and DATE_ADDED is in seconds; when DATE_TAKEN
                    // is 0 or missing, DATE_ADDED is scaled, so 1000 s becomes 1000000 ms.
                    if (dateTaken <= 0) dateTaken = cursor.getLong(9) * 1000L;
                    String bucket = cursor.getString(10);
                    String bid = cursor.getString(11);

                    JSObject item = new JSObject();
                    // The "v"/"i" prefix keeps IDs from the two media types apart and matches the
                    // thumbnail file name.
                    item.put("id", (isVideo ? "v" : "i") + id);
                    item.put("uri", itemUri.toString());
                    item.put("type", isVideo ? "video" : "image");
                    item.put("mime", cursor.getString(2));
                    item.put("name", cursor.getString(3));
                    item.put("size", cursor.getLong(4));
                    item.put("width", cursor.getInt(5));
                    item.put("height", cursor.getInt(6));
                    if (isVideo) item.put("duration", cursor.getLong(7));
                    item.put("dateTaken", dateTaken);
                    // Rows with no bucket become "Phone" with ID "0", so they all fall into one
                    // album.
                    item.put("bucket", bucket == null ? "Phone" : bucket);
                    item.put("bucketId", bid == null ? "0" : bid);
                    // Thumbnails are made inside the loop; a cached file returns at once, but a
                    // new one costs a decode and a write for each item.
                    String thumb = thumbnail(resolver, itemUri, isVideo, id, thumbDir);
                    if (thumb != null) item.put("thumb", thumb);
                    // Optionally inline the thumbnail as a base64 data URL.
                    if (thumb != null && inlineThumbs) {
                        // readBase64 returns "" on failure, which leaves only the data URL prefix
                        // in thumbData.
                        item.put("thumbData", "data:image/jpeg;base64," + readBase64(new File(thumb)));
                    }
                    items.put(item);

                    String bk = bid == null ? "0" : bid;
                    JSObject album = albums.get(bk);
                    if (album == null) {
                        album = new JSObject();
                        album.put("id", bk);
                        album.put("name", bucket == null ? "Phone" : bucket);
                        album.put("count", 0);
                        // The cover is the thumbnail of the first, newest item of this album seen
                        // in this page; if that item has no thumbnail, the album gets no cover.
                        if (thumb != null) album.put("cover", thumb);
                        albums.put(bk, album);
                    }
                    // Counts cover only the items in this page, not the whole album.
                    album.put("count", album.getInt("count") + 1);
                }
            } finally {
                // The finally block closes the cursor even when building an item throws.
                cursor.close();
            }
        }

        JSArray albumArr = new JSArray();
        for (JSObject a : albums.values()) albumArr.put(a);

        JSObject out = new JSObject();
        out.put("items", items);
        out.put("albums", albumArr);
        out.put("limited", limited());
        out.put("offset", offset);
        // This is the size of this page, which can be smaller than the limit when the page runs
        // past the last row.
        out.put("count", items.length());
        return out;
    }

    // Cached JPEG thumbnail; returns its absolute path, or null on failure.
    private String thumbnail(ContentResolver resolver, Uri uri, boolean isVideo, long id, File dir) {
        // The file name matches the item's "id" field, so each media row maps to one cache file.
        File out = new File(dir, (isVideo ? "v" : "i") + id + ".jpg");
        // A zero-length file counts as missing and is created again.
        if (out.exists() && out.length() > 0) return out.getAbsolutePath();
        Bitmap bmp = null;
        try {
            // API 29 and later uses loadThumbnail on the content URI; older versions use the
            // legacy thumbnail APIs with the raw row ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bmp = resolver.loadThumbnail(uri, new Size(THUMB, THUMB), null);
            } else if (isVideo) {
                bmp = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                bmp = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            if (bmp == null) return null;
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // The image is written as JPEG at quality 78.
                bmp.compress(Bitmap.CompressFormat.JPEG, 78, fos);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            // On any failure the method returns null, and the item is sent without a thumb field.
            return null;
        } finally {
            // The bitmap is recycled once it has been written, and also on the failure paths.
            if (bmp != null) bmp.recycle();
        }
    }

    // Cached thumb file → base64 (JPEG); empty string on failure.
    private static String readBase64(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // The whole file is read into memory; the read loop is needed because a single read
            // may return fewer bytes than asked for.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off = 0;
            int n;
            while (off < len && (n = in.read(buf, off, len - off)) >= 0) off += n;
            // Only the bytes actually read are encoded, and NO_WRAP keeps line breaks out of the
            // string so it can be used directly as a data URL.
            return Base64.encodeToString(buf, 0, off, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
