/*
 * Loads item definitions once from the items.json asset into a map sorted by numeric id, and
 * serves lookups and icons from it. get() resolves a vnum either exactly or through the nearest
 * lower entry whose range covers it. icon() decodes bitmaps from asset paths on first request and
 * keeps up to 100 of them in an LRU cache.
 */
package com.bridator.prototype;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Item definitions and icons loaded from the app assets. */
final class ItemCatalog {
    static final class Entry {
        String name;
        String icon;
        int type;
        int subtype;
        int size;
        int range;
        int[] values;
    }

    /**
     * Sorted map, so floorEntry in get() can find the closest lower id.
     */
    private final TreeMap<Integer, Entry> entries = new TreeMap<>();
    private final LruCache<String, Bitmap> icons = new LruCache<>(100);
    private final Context context;

    /**
     * Reads the whole asset into memory before parsing. It throws if the asset is missing, a key
     * is not a decimal integer, or name, type, subtype, size or values is absent.
     */
    ItemCatalog(Context appContext) throws Exception {
        context = appContext;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = appContext.getAssets().open("items.json")) {
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = stream.read(buffer)) != -1) bytes.write(buffer, 0, read);
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = root.getJSONObject(key);
            Entry entry = new Entry();
            entry.name = item.getString("name");
            entry.icon = item.optString("icon", null);
            entry.type = item.getInt("type");
            entry.subtype = item.getInt("subtype");
            // Size is forced to at least 1, so the inventory span is never zero.
            entry.size = Math.max(1, item.getInt("size"));
            // range defaults to 0 when absent, which makes the entry match only its exact id.
            entry.range = item.optInt("range");
            JSONArray values = item.getJSONArray("values");
            entry.values = new int[values.length()];
            for (int index = 0; index < values.length(); index++) {
                entry.values[index] = values.getInt(index);
            }
            entries.put(Integer.parseInt(key), entry);
        }
    }

    Entry get(int vnum) {
        Entry exact = entries.get(vnum);
        if (exact != null) return exact;
        Map.Entry<Integer, Entry> lower = entries.floorEntry(vnum);
        // The long addition keeps key + range from overflowing int. For key 1000 and range 10,
        // vnum 1005 resolves to that entry, while 1010 returns null.
        if (lower == null || vnum >= (long)lower.getKey() + lower.getValue().range) return null;
        return lower.getValue();
    }

    Bitmap icon(Entry entry) {
        // Entries with no icon path, and null entries, give a null bitmap.
        if (entry == null || entry.icon == null) return null;
        Bitmap cached = icons.get(entry.icon);
        if (cached != null) return cached;
        Bitmap bitmap;
        try (InputStream stream = context.getAssets().open(entry.icon)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException ignored) {
            // A missing asset yields null and is not cached, so the next request tries again.
            return null;
        }
        if (bitmap != null) icons.put(entry.icon, bitmap);
        return bitmap;
    }
}
