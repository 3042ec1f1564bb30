/*
 * Reads image files from disk and decodes them as bitmaps, optionally center-cropped to an aspect
 * ratio and downsampled by powers of two to fit a maximum size, and also reports the size such a
 * crop would have. Bounds and crop are both worked out in the file's stored pixel orientation, so
 * callers pass the EXIF orientation, read with loadExifOrientation, and an orientation that swaps
 * width and height inverts the requested ratio first. calculateExifOrientationMatrix then gives
 * the transform that turns the stored pixels upright for display.
 */
package de.calrovan.android.classifieds.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import de.calrovan.android.classifieds.model.Dimension;

import java.io.File;
import java.io.IOException;

public final class ImageUtils {

    /**
     * Returns null if the file is missing; otherwise reads only the header bounds and applies the
     * same crop rule as loadBitmap, without downsampling. Example: a 4000x3000 file with ratio 4/3
     * and a 90-degree orientation inverts the ratio to 0.75, which is below 1.333, so width
     * becomes 3000*0.75 = 2250 and the result is 2250x3000.
     */
    public static final Dimension loadBitmapSize(
            String imagePath,
            int exifOrientation,
            Double cropAspectRatio) {
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            boolean crop = (cropAspectRatio != null);
            if (crop && ImageUtils.isRotatedMultipleOf90Degrees(exifOrientation)) {
                cropAspectRatio = 1.0 / cropAspectRatio;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            int width = options.outWidth;
            int height = options.outHeight;

            double imageAspectRatio = ((double) width) / height;
            if (crop) {
                if (cropAspectRatio > imageAspectRatio) {
                    height = (int) (width / cropAspectRatio);
                } else if (cropAspectRatio < imageAspectRatio) {
                    width = (int) (height * cropAspectRatio);
                }
            }

            return new Dimension(width, height);
        }
        return null;
    }

    /**
     * Uses the orientation stored in the file itself, never crops and decodes in ARGB_8888.
     */
    public static final Bitmap loadBitmapForUpload(String imagePath, int maxWidth, int maxHeight) {
        return loadBitmap(imagePath, maxWidth, maxHeight, loadExifOrientation(imagePath), null, false);
    }

    /**
     * Takes the orientation from the caller and decodes in RGB_565, which uses two bytes per pixel
     * instead of four.
     */
    public static final Bitmap loadBitmapForDisplay(
            String imagePath,
            int maxWidth,
            int maxHeight,
            int exifOrientation,
            Double cropAspectRatio) {
        return loadBitmap(
                imagePath,
                maxWidth,
                maxHeight,
                exifOrientation,
                cropAspectRatio,
                true);
    }

    private static final Bitmap loadBitmap(
            String imagePath,
            int maxWidth,
            int maxHeight,
            int exifOrientation,
            Double cropAspectRatio,
            boolean forDisplay) {
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            boolean crop = (cropAspectRatio != null);
            if (ImageUtils.isRotatedMultipleOf90Degrees(exifOrientation)) {
                // image will be rotated - reverse maxWidth and maxHeight when calculating options
                int tmp = maxWidth;
                maxWidth = maxHeight;
                maxHeight = tmp;
                if (crop) {
                    // the aspect ratio of the crop area will be needed based on the original image
                    // size and must be inverted as the optional crop will do it for the original image
                    cropAspectRatio = 1.0 / cropAspectRatio;
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            // determine optional crop
            Rect cropRect = null;
            int width = options.outWidth;
            int height = options.outHeight;
            double imageAspectRatio = ((double) width) / height;
            if (crop) {
                if (cropAspectRatio > imageAspectRatio) {
                    height = (int) (width / cropAspectRatio);

                } else if (cropAspectRatio < imageAspectRatio) {
                    width = (int) (height * cropAspectRatio);

                } else {
                    // aspect ratios already match, nothing to crop
                    crop = false;
                }
            }

            // Halves the cropped size while both halves still exceed their limits and stops as
            // soon as either half would be at or below its limit. Example: 4000x3000 with limits
            // 1000x1000 gives 2000x1500 and divisor 2, then stops because 1000 is not above 1000.
            int divisor = 1;
            while (true) {
                int nextWidth = width / 2;
                int nextHeight = height / 2;
                if (nextWidth > maxWidth && nextHeight > maxHeight) {
                    width = nextWidth;
                    height = nextHeight;
                    divisor *= 2;
                } else {
                    break;
                }
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = forDisplay ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            // inSampleSize makes the decoder shrink each side by divisor, so memory drops by
            // divisor squared.
            opts.inSampleSize = divisor;

            // The crop rect is in full-resolution file pixels, not the sampled size, and centers
            // the kept area. Example: 4000x3000 with ratio 1.0 gives left 500 and right 3500 over
            // the full height.
            if (crop) {
                cropRect = new Rect();
                if (cropAspectRatio > imageAspectRatio) {
                    // crop TOP and BOTTOM
                    cropRect.left = 0;
                    cropRect.right = options.outWidth;
                    cropRect.top = (int) ((options.outHeight - (options.outWidth/cropAspectRatio)) / 2.0);
                    cropRect.bottom = options.outHeight - cropRect.top;

                } else {
                    // crop LEFT and RIGHT
                    cropRect.top = 0;
                    cropRect.bottom = options.outHeight;
                    cropRect.left = (int) ((options.outWidth - (options.outHeight*cropAspectRatio)) / 2.0);
                    cropRect.right = options.outWidth - cropRect.left;
                }

                Bitmap bitmap = null;
                try {
                    // Any IOException from the cropped decode leaves bitmap null, which is
                    // returned as is.
                    bitmap = CroppedBitmapDecoder.decodeFileCropped(imagePath, opts, cropRect);
                } catch (IOException e) {}
                return bitmap;

            } else {
                return BitmapFactory.decodeFile(imagePath, opts);
            }
        }
        return null;
    }

    /**
     * Falls back to ORIENTATION_UNDEFINED when the file cannot be read or has no orientation tag.
     */
    public static int loadExifOrientation(String imagePath) {
        int exifOrientation;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            exifOrientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        return exifOrientation;
    }

    /**
     * @param exifOrientation
     * @param width Width before transforming
     * @param height Height before transforming
     * @return A matrix to transform the coordinate system for display according to the exif orientation
     */
    public static Matrix calculateExifOrientationMatrix(int exifOrientation, int width, int height) {
        // Each pre-operation is applied to points before the ones set earlier, so the last call
        // acts first. For ROTATE_90 a point (x, y) is rotated to (-y, x) and then shifted by
        // height, landing at (height - y, x), which fills a height-by-width area. Values not
        // listed, such as ORIENTATION_UNDEFINED, leave the identity matrix.
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.preTranslate(height, 0);
                matrix.preRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.preTranslate(width, height);
                matrix.preRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.preTranslate(0, width);
                matrix.preRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.preScale(-1, 1);
                matrix.preTranslate(-width, 0);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.preScale(1, -1);
                matrix.preTranslate(0, -height);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.preRotate(-90);
                matrix.preScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.preScale(-1, 1);
                matrix.preTranslate(-height, width);
                matrix.preRotate(270);
                break;
        }
        return matrix;
    }

    /**
     * True only for the four orientations that swap width and height; 180-degree rotation and
     * plain flips return false.
     */
    public static boolean isRotatedMultipleOf90Degrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return true;
            default:
                return false;
        }
    }
}
