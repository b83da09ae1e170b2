/*
 * Its only work is capturing the application context when the provider is created, storing it in
 * the static mAppContext that SPUtil reads. Every query, insert, update, delete and getType call
 * returns null or 0 without doing anything.
 */
package com.tutk.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class IOTCameraProvider extends ContentProvider {
    /**
     * Null until onCreate runs; SPUtil dereferences it on first use, so SPUtil must not be called
     * before then.
     */
    public static Context mAppContext;

    @Override
    public boolean onCreate() {
        mAppContext = getContext().getApplicationContext();
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
