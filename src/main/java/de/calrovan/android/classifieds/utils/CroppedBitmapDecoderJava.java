/*
 * Decodes the whole file, then copies a block from the centre of it with the region's size scaled
 * by inSampleSize. The region's position is not used, only its width and height.
 */
package de.calrovan.android.classifieds.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class CroppedBitmapDecoderJava {

    public static Bitmap decodeFileCropped(final String pathName, final BitmapFactory.Options options, final Rect region) {

        // For example, a 400x300 region with inSampleSize 2 gives a 200x150 target. An
        // inSampleSize of zero would divide by zero here.
        final int outWidth = region.width() / options.inSampleSize;
        final int outHeight = region.height() / options.inSampleSize;

        final Bitmap source = BitmapFactory.decodeFile(pathName, options);
        Bitmap target = Bitmap.createBitmap(outWidth, outHeight, source.getConfig());

        final int sourceWidth = source.getWidth();

        // Centres the copy: a source 1000 pixels wide with an output 200 pixels wide gives a
        // horizontal offset of 400.
        final int widthOffset = (sourceWidth - outWidth) / 2;
        final int heightOffset = (source.getHeight() - outHeight) / 2;

        int[] pixelBuffer = new int[outWidth];
        // Copies one row per pass, so the buffer needs to hold only outWidth pixels.
        for (int i = 0; i < outHeight; i++) {
            source.getPixels(pixelBuffer, 0, sourceWidth, widthOffset, heightOffset + i, outWidth, 1);
            target.setPixels(pixelBuffer, 0, outWidth, 0, i, outWidth, 1);
        }

        // The full decoded source is freed here; only the cropped copy is returned.
        source.recycle();
        return target;
    }

}
