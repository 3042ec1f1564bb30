/*
 * Crops by decoding only the requested region with BitmapRegionDecoder, so the full image is never
 * loaded into a bitmap.
 */
package de.calrovan.android.classifieds.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.IOException;

@TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
public class CroppedBitmapDecoderGingerbread1 {

    public static Bitmap decodeFileCropped(final String pathName, final BitmapFactory.Options options, final Rect region) throws IOException {
        BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(pathName, false);
        try {
            return regionDecoder.decodeRegion(region, options);
        } finally {
            // recycle runs in finally, so the decoder's native resources are freed even when
            // decodeRegion throws.
            regionDecoder.recycle();
        }
    }

}
