/*
 * Reports how many bytes a Bitmap's pixels occupy. It picks one of three strategies by the running
 * API level: the allocation count on 19 and up, the byte count on 12 to 18, and row bytes times
 * height below 12. Callers use only the static method, which forwards to the chosen strategy.
 */
package de.calrovan.android.classifieds.utils.compat;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

public class BitmapCompat {
    private static BitmapCompatImpl IMPL;

    static {
        // The strategy is chosen once, in the static initializer, so each call costs one interface
        // dispatch and no version check.
        if (Build.VERSION.SDK_INT >= 19) {
            IMPL = new BitmapCompatImplKitkat();
        } else if (Build.VERSION.SDK_INT >= 12) {
            IMPL = new BitmapCompatImplHCMR1();
        } else {
            IMPL = new BitmapCompatImplBase();
        }
    }

    private BitmapCompat() {
    }

    /**
     * Returns the size of the allocated memory used to store this bitmap's
     * pixels.
     * <p/>
     * Was introduced in api level 19.
     *
     * @param bitmap {@link android.graphics.Bitmap} instance
     * @return allocated memory in bytes
     * @see Bitmap#getAllocationByteCount()
     */
    public static int getAllocationByteCount(Bitmap bitmap) {
        return IMPL.getAllocationByteCount(bitmap);
    }

    private interface BitmapCompatImpl {
        int getAllocationByteCount(Bitmap bitmap);
    }

    @TargetApi(19)
    private static final class BitmapCompatImplKitkat implements BitmapCompatImpl {

        @Override
        public int getAllocationByteCount(Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    }

    @TargetApi(12)
    private static final class BitmapCompatImplHCMR1 implements BitmapCompatImpl {

        @Override
        public int getAllocationByteCount(Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }

    private static final class BitmapCompatImplBase implements BitmapCompatImpl {

        @Override
        public int getAllocationByteCount(Bitmap bitmap) {
            // For a 100 by 50 bitmap whose getRowBytes returns 400, this gives 400 * 50 = 20000
            // bytes.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
