/*
 * Exposes the sessions table for reading through a content URI, which the list screen's loader
 * queries. A static matcher splits URIs into the whole table and a single numeric id, and query
 * turns each into a database query. The queries go through a helper that is created on first use
 * and closed at shutdown. The insert, delete, update and type methods return null or 0 without
 * touching the database.
 */
package com.obberel.sensorfusioninference.datamodel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SessionsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.obberel.sensorfusioninference.provider";

    /**
     * Code 1 matches .../sessions and code 2 matches .../sessions/ followed by digits only, since
     * # accepts numbers; anything else gives NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SessionsDbHelper helper = null;
    static {
        sUriMatcher.addURI(AUTHORITY, "sessions", 1);
        sUriMatcher.addURI(AUTHORITY, "sessions/#", 2);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Built on the first query rather than in onCreate, then reused; shutdown closes it.
     */
    private SessionsDbHelper getHelper() {
        if(helper == null) {
            helper = new SessionsDbHelper(getContext());
        }
        return helper;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case 1:
                return getHelper().getReadableDatabase().query(SessionsDbHelper.SessionsContract.SessionsEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            case 2:
                { // scope needed to define variable
                    // The caller's arguments are copied into a growable list so the row id can be
                    // added as the last argument.
                    ArrayList<String> selectionArgsArray = new ArrayList<>(selectionArgs == null ? Collections.<String>emptyList() : Arrays.asList(selectionArgs));
                    selectionArgsArray.add(uri.getLastPathSegment());
                    // Example: selection "state = ?" with args ["1"] on .../sessions/42 becomes
                    // "(state = ?) AND _id = ?" with args ["1", "42"]. The parentheses keep an OR
                    // in the caller's selection from escaping the id check, and the id must come
                    // last to match the last placeholder.
                    String rowSelection = (selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ") + SessionsDbHelper.SessionsContract.SessionsEntry.COLUMN_ID + " = ?";
                    return getHelper().getReadableDatabase().query(SessionsDbHelper.SessionsContract.SessionsEntry.TABLE_NAME, projection, rowSelection, selectionArgsArray.toArray(new String[0]), null, null, sortOrder);
                }
            // Unmatched URIs give a null cursor rather than an exception.
            default:
                return null;
        }

    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return  null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public void shutdown() {
        if(helper != null) helper.close();
        super.shutdown();
    }
}
