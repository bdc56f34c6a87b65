/*
 * Serves files from the app's assets through content URIs, taking the URI path without its leading
 * slash as the asset name. onCreate caches the AssetManager that query and both asset-opening
 * methods read, so it must run before them. query returns a one-row cursor with the name, MIME
 * type and, when the asset's length can be read, its size. The open methods return the asset's
 * descriptor or throw FileNotFoundException. Every file is reported as image/jpeg, and insert,
 * delete, update and openFile return only null or zero.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Fills the URI into a string resource to build the error text used by both open methods.
     */
    private static String openFailureMessage(@NonNull Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @SuppressWarnings("ConstantConditions")
    private AssetManager assets;

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long length = 0;
        // Drops the leading slash, so a path of "/a/b.jpg" becomes the asset name "a/b.jpg".
        String fileName = uri.getPath().substring(1);
        if (fileName != null) {
            try {
                AssetFileDescriptor afd = assets.openFd(fileName);
                // A length of 0 here means the size is unknown.
                length = afd != null ? afd.getLength() : 0;
                try {
                    if (afd != null) afd.close();
                } catch (IOException e) {
                    // Close failures are ignored
                }
            } catch (IOException e) {
                // An asset that cannot be opened is still described in a row, just without a size.
                length = 0;
            }
        }

        String[] columns;
        // With no known length, the SIZE column is left out rather than filled with 0.
        if (length == 0) columns = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        else columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        MatrixCursor cursor = new MatrixCursor(columns);
        // Values follow the column order chosen above, and the last path segment serves as both
        // the display name and DATA.
        cursor.addRow(length == 0 ?
                new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} :
                new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // mimeTypeFilter and opts are not used, so the asset is opened exactly as in
        // openAssetFile.
        String fileName = uri.getPath().substring(1);

        if (fileName == null) throw new FileNotFoundException(openFailureMessage(uri));

        try {
            return assets.openFd(fileName);
        } catch (IOException e) {
            // Reported as FileNotFoundException below
        }

        throw new FileNotFoundException(openFailureMessage(uri));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // mode is not checked.
        String fileName = uri.getPath().substring(1);

        if (fileName == null) throw new FileNotFoundException(openFailureMessage(uri));

        try {
            return assets.openFd(fileName);
        } catch (IOException e) {
            // Reported as FileNotFoundException below
        }

        throw new FileNotFoundException(openFailureMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
        // Plain file descriptors are not offered, and callers get asset descriptors from
        // openAssetFile.
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
