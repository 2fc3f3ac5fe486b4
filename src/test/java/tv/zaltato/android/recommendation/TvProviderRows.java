package tv.zaltato.android.recommendation;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.media.tv.TvContract;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.robolectric.Shadows;

/**
 * Test fixture standing in for the system's TV provider (authority android.media.tv), which
 * Robolectric does not have: the tables "channel" and "preview_program" as in-memory rows (a row id
 * per insert, as the provider gives), single rows by content://android.media.tv/TABLE/ID, and the
 * channel logo (channel/ID/logo) as bytes. The logo goes through Robolectric's output-stream hook:
 * a ParcelFileDescriptor from openFile can't be closed under Java 17 without
 * --add-opens java.base/java.io.
 */
public class TvProviderRows extends ContentProvider {

    final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();
    final Map<Long, ByteArrayOutputStream> logos = new HashMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    TreeMap<Long, ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), t -> new TreeMap<>());
    }

    private List<ContentValues> rows(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1) return new ArrayList<>(table(uri).values());
        List<ContentValues> one = new ArrayList<>();
        ContentValues row = table(uri).get(Long.parseLong(path.get(1)));
        if (row != null) one.add(row);
        return one;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> rows = rows(uri);
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) columns.addAll(java.util.Arrays.asList(projection));
        else for (ContentValues row : rows) columns.addAll(row.keySet());
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            MatrixCursor.RowBuilder b = cursor.newRow();
            for (String c : columns) b.add(row.get(c));
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        table(uri).put(id, row);
        if ("channel".equals(uri.getPathSegments().get(0))) {
            // the logo (ChannelLogoUtils): kept in logos; Robolectric's resolver hands out this stream
            ByteArrayOutputStream logo = new ByteArrayOutputStream();
            logos.put(id, logo);
            Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(
                    TvContract.buildChannelLogoUri(id), () -> logo);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) row.putAll(values);
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) table(uri).remove(row.getAsLong("_id"));
        return rows.size();
    }

    @Override public String getType(Uri uri) { return null; }

    /** The channel rows by display name. */
    Map<String, ContentValues> channels() {
        Map<String, ContentValues> m = new HashMap<>();
        for (ContentValues row : table(Uri.parse("content://android.media.tv/channel")).values())
            m.put(row.getAsString("display_name"), row);
        return m;
    }

    /** The preview programme rows of one channel. */
    List<ContentValues> programs(long channelId) {
        List<ContentValues> l = new ArrayList<>();
        for (ContentValues row : table(Uri.parse("content://android.media.tv/preview_program")).values())
            if (row.getAsLong("channel_id") == channelId) l.add(row);
        return l;
    }
}
