/*
 * Decodes a rectangular region of an image file, picking one implementation by platform version.
 * The static initializer uses the region-decoder implementation on Gingerbread MR1 and later, and
 * the decode-and-copy implementation on older versions. decodeFileCropped forwards every call to
 * that choice.
 */
package de.calrovan.android.classifieds.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import java.io.IOException;

public class CroppedBitmapDecoder {

    static interface CroppedBitmapDecoderImpl {

        Bitmap decodeFileCropped(final String pathName, final BitmapFactory.Options options, final Rect region) throws IOException;

    }

    static class GB1CroppedBitmapDecoderImpl implements CroppedBitmapDecoderImpl {

        @Override
        public Bitmap decodeFileCropped(final String pathName, final BitmapFactory.Options options, final Rect region) throws IOException {
            return CroppedBitmapDecoderGingerbread1.decodeFileCropped(pathName, options, region);
        }
    }

    static class BaseCroppedBitmapDecoderImpl implements CroppedBitmapDecoderImpl {

        @Override
        public Bitmap decodeFileCropped(final String pathName, final BitmapFactory.Options options, final Rect region) {
            return CroppedBitmapDecoderJava.decodeFileCropped(pathName, options, region);
        }
    }

    /**
     * Set once by the static block below and used for every call after that.
     */
    static CroppedBitmapDecoderImpl IMPL;

    static {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            IMPL = new GB1CroppedBitmapDecoderImpl();
        } else {
            IMPL = new BaseCroppedBitmapDecoderImpl();
        }
    }

    public static Bitmap decodeFileCropped(final String pathName, final BitmapFactory.Options options, final Rect rect) throws IOException {
        return IMPL.decodeFileCropped(pathName, options, rect);
    }
}
