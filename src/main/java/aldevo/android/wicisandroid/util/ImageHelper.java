package aldevo.android.wicisandroid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;

/**
 * Files for the picture tile: where a camera shot or gallery pick is stored, and its JPEG copy
 * sized for the link in use.
 */
public class ImageHelper {
    private static final String TAG = "ImageHelper";

    // Longest side and JPEG quality per compression level: 0 normal network, 1 sat phone, 2 Iridium GO.
    private static final int[] MAX_SIDE = {1280, 640, 320};
    private static final int[] QUALITY = {85, 60, 40};

    /**
     * A new file URI in the app's pictures folder, named after the current time.
     */
    public static Uri getOutputMediaFileUri() {
        File dir = AldevoApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = AldevoApplication.getContext().getFilesDir();
        dir.mkdirs();
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Copies the stream into the file and closes the stream; a failure is logged.
     */
    public static void copyInputStreamToFile(InputStream in, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        } catch (IOException e) {
            Log.e(TAG, "Could not copy the picture", e);
        } finally {
            try {
                if (out != null)
                    out.close();
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the picture", e);
            }
        }
    }

    /**
     * Writes a JPEG copy of the picture next to it, scaled down and compressed per level (0, 1 or
     * 2). Returns null when the file is not a picture or cannot be written.
     */
    public static File transformToJpeg(File file, int compressionLevel) {
        int level = Math.max(0, Math.min(2, compressionLevel));
        Bitmap bitmap = null;
        try {
            InputStream in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not read the picture", e);
        }
        if (bitmap == null)
            return null;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE[level]) {
            float scale = MAX_SIDE[level] / (float) side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File out = new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_" + level + ".jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY[level], stream))
                return null;
        } catch (IOException e) {
            Log.e(TAG, "Could not write the JPEG", e);
            return null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the JPEG", e);
            }
        }
        return out;
    }
}
