/*
 * Serves config files to the ADB shell through a ContentProvider, where only openFile and delete
 * do work and the other operations return null or 0. Both working methods first call checkCaller,
 * then file, which maps the URI's last path segment onto an allowlisted name inside TvConfig's
 * directory.
 */
package io.priredex.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the ADB shell write, read and delete config files as this app.
 *
 * <p>Only names on {@link TvConfig}'s allowlist resolve, inside
 * {@code TvConfig.dir(context)}; callers other than the shell, root and this
 * app itself are refused.
 */
public class ConfigProvider extends ContentProvider {

    /** The shell's fixed UID. */
    private static final int SHELL_UID = 2000;

    private static void checkCaller() {
        // UID 0 is root. Accepting this app's own UID lets in-process calls through too.
        int uid = Binder.getCallingUid();
        if (uid != SHELL_UID && uid != 0 && uid != android.os.Process.myUid()) {
            throw new SecurityException("only the ADB shell can push files");
        }
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Only the last segment counts, so a URI ending in a/b resolves to b. Any earlier segments
        // are ignored.
        String name = uri.getLastPathSegment();
        if (name == null || !TvConfig.allowedName(name)) {
            throw new FileNotFoundException("not a config file: " + name);
        }
        File dir = TvConfig.dir(getContext());
        // Creates the directory on demand, so the first write on a fresh install can create its
        // file.
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        checkCaller();
        // Any mode containing "w" opens write-only, creating and truncating the file. Every other
        // mode opens it read-only.
        int flags = mode.contains("w")
                ? ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file(uri), flags);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkCaller();
        try {
            // Returns 1 when a file was removed. Returns 0 when it was absent, could not be
            // deleted, or its name is not on the allowlist.
            return file(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
