/*
 * Holds the app's folder paths, fixed once when the class loads, and the file work done in them.
 * That work is naming new photo files, copying content from a Uri into a file, and writing PNG
 * icons. Photo naming and icon saving create their folder first through mkdirs.
 */
package ru.fenriria.v2f.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The app's folder on external storage: the archive in it, photos and icons below it.
 */
public class FileUtils {

    public static final File ARCHIVE_PATH = new File(Environment.getExternalStorageDirectory(), "V2F");
    public static final File PHOTO_DIR = new File(ARCHIVE_PATH, "photos");
    public static final File ICON_DIR = new File(ARCHIVE_PATH, "icons");

    /**
     * A new .jpg file in PHOTO_DIR named after the current time.
     */
    public static File generatePhotoFile() throws IOException {
        mkdirs(PHOTO_DIR);
        // Only the path is built; the file itself is not created here.
        return new File(PHOTO_DIR, DateFormatter.toPhotoNameDate(new Date()) + ".jpg");
    }

    public static void copy(Uri uri, File target, Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream may return null instead of throwing, and that case is turned into an
        // IOException.
        if (in == null) {
            throw new IOException("Unable to open " + uri);
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the stream; a zero-length read just loops again.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Writes the bitmap as ICON_DIR/<name>.png.
     */
    public static void saveIcon(Bitmap bitmap, String name) throws IOException {
        mkdirs(ICON_DIR);
        OutputStream out = new FileOutputStream(new File(ICON_DIR, name + ".png"));
        try {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // mkdirs returns false for a folder that already exists, hence the isDirectory check
        // first; only a real failure to create it throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
    }
}
