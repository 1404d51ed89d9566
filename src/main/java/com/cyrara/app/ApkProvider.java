/*
 * Serves the downloaded update (update.apk in the cache dir) read-only to the system's APK viewer,
 * which Updater.openViewer opens at content://com.cyrara.app.apk/update.apk.
 */
package com.cyrara.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Every URI opened here gets the same file; openFile never reads the uri argument.
 */
public class ApkProvider extends ContentProvider {

    /**
     * There is nothing to set up, because each call resolves the cache dir itself.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A new read-only descriptor is opened on each call, and if update.apk is absent the
        // FileNotFoundException from ParcelFileDescriptor.open goes to the caller.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type is the same for any URI, which MainActivityTest and UpdateTest both expect.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Only reading the file is supported: query and insert return null, and delete and update
        // report 0 rows.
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
