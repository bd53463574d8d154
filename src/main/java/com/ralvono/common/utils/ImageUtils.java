package com.ralvono.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static final int QUALITY = 90;

    /**
     * Loads the image at path rotated by rotation degrees and scaled down (keeping its proportions) to fit
     * maxWidth x maxHeight (a portrait box; turned for a landscape one when isPort is false, no limit when
     * not positive), and saves it to outputPath when given.
     *
     * @return The prepared bitmap, null if the image could not be read
     */
    public static Bitmap rotateAndScaleBitmap(String path, int maxWidth, int maxHeight, String outputPath, int rotation,
                                              Bitmap.CompressFormat format, boolean isPort) {
        if (!isPort) {
            int w = maxWidth;
            maxWidth = maxHeight;
            maxHeight = w;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        boolean turned = rotation == 90 || rotation == 270;
        int width = turned ? options.outHeight : options.outWidth;
        int height = turned ? options.outWidth : options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (scale * options.inSampleSize * 2 <= 1f) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        float decodedScale = scale * options.inSampleSize;
        matrix.postScale(decodedScale, decodedScale);
        matrix.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (bitmap != decoded) {
            decoded.recycle();
        }

        if (outputPath != null) {
            try {
                saveBitmap(bitmap, outputPath, format);
            } catch (IOException e) {
                bitmap.recycle();
                return null;
            }
        }
        return bitmap;
    }

    public static void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(format, QUALITY, out)) {
                throw new IOException("Bitmap could not be written to " + path);
            }
        } finally {
            out.close();
        }
    }
}
