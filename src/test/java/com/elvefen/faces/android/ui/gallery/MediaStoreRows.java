/*
 * Keeps MediaStore rows in memory for the gallery tests. insert copies the values, stamps them
 * with a shared increasing _id and files the row under the URI's path; query returns that path's
 * rows as a MatrixCursor. Selection and its arguments are ignored, and delete and update change
 * nothing, so every query sees all rows of its table.
 */
package com.elvefen.faces.android.ui.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For the gallery tests: the device's media store (authority "media"), which Robolectric leaves empty.
 * Keeps the rows inserted through the ContentResolver (as a camera app does) and answers queries
 * on the same uri with them, each with its _id, ordered by "column desc|asc".
 */
public class MediaStoreRows extends ContentProvider {
    /**
     * Keyed by URI path, so images, videos and video thumbnails are separate tables.
     */
    private final Map<String, List<ContentValues>> tables = new LinkedHashMap<>();
    /**
     * A single counter over all tables, so ids start at 1 and are unique across tables.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A copy, so later changes to the caller's values do not reach the stored row.
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId);
        tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>()).add(row);
        // The returned URI ends in the new id, which ContentUris.parseId reads back.
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A copy, so sorting never reorders the stored list.
        List<ContentValues> rows = new ArrayList<>(tables.getOrDefault(uri.getPath(), new ArrayList<>()));
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) {
            java.util.Collections.addAll(columns, projection);
        } else {
            // With no projection the columns are every row's keys in first-seen order; a row
            // lacking one gives null.
            rows.forEach(r -> columns.addAll(r.keySet()));
        }
        if (sortOrder != null && !sortOrder.isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            // Values are compared as strings, so numbers sort by value only when they have the
            // same number of digits.
            Comparator<ContentValues> by = Comparator.comparing(r -> String.valueOf(r.get(order[0])));
            // Only a second word "desc", in any case, reverses the order; anything else sorts
            // ascending.
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            List<Object> values = new ArrayList<>();
            for (String column : columns) values.add(row.get(column));
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
