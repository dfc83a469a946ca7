/*
 * Static helpers for images picked from content Uris. They read EXIF and take the capture time and
 * GPS position from it, decode a bitmap and shrink it to a bound, and write a JPEG into the shared
 * pictures through MediaStore. Most failures give null instead of throwing, and caught exceptions
 * are printed.
 */
package jp.belletro.ramendays.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import it.sephiroth.android.library.exif2.ExifInterface;

public class ImageHelper {

    /** The EXIF of the image at uri, or null when it cannot be read. */
    public static ExifInterface getExifInterface(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // try-with-resources closes the stream on both success and failure.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ExifInterface exif = new ExifInterface();
            exif.readExif(in, ExifInterface.Options.OPTION_ALL);
            return exif;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The date the photo was taken ("yyyy:MM:dd HH:mm:ss" in EXIF, local time), or null. */
    public static Date getDateTime(ExifInterface exif) {
        if (exif == null) {
            return null;
        }
        // The original capture time is preferred, and the general date-time tag is the fallback.
        String value = exif.getTagStringValue(ExifInterface.TAG_DATE_TIME_ORIGINAL);
        if (value == null) {
            value = exif.getTagStringValue(ExifInterface.TAG_DATE_TIME);
        }
        if (value == null) {
            return null;
        }
        try {
            // Locale.US keeps the digits ASCII. EXIF has no zone, so the default time zone
            // applies. Text that does not parse gives null.
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The GPS position of the photo, or null. */
    public static Location getLocation(ExifInterface exif) {
        if (exif == null) {
            return null;
        }
        double[] latLong = exif.getLatLongAsDoubles();
        if (latLong == null) {
            return null;
        }
        Location location = new Location("exif");
        // Index 0 holds the latitude and index 1 the longitude.
        location.setLatitude(latLong[0]);
        location.setLongitude(latLong[1]);
        return location;
    }

    /** Decodes the image at uri, or returns null. */
    public static Bitmap createBitmapFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Decodes at full size, and gives null when the stream cannot be decoded.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Scales src down, keeping its aspect ratio, to fit in maxWidth x maxHeight. */
    public static Bitmap resizeBitmap(Bitmap src, int maxWidth, int maxHeight) {
        int width = src.getWidth();
        int height = src.getHeight();
        // Returns the same bitmap, not a copy, when it already fits.
        if (width <= maxWidth && height <= maxHeight) {
            return src;
        }
        // For example, 4000x3000 into 1000x1000 gives min(0.25, 0.333) = 0.25, so the result is
        // 1000x750.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // Math.max(1, …) stops a very thin image from rounding to a zero dimension.
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /** Saves the bitmap as a JPEG in the shared pictures and returns its content Uri, or null. */
    public static Uri savePictureForSharing(Bitmap bitmap, Context context) {
        ContentValues values = new ContentValues();
        // The millisecond timestamp gives each saved file its own name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "ramendays_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // Quality is 90. A null stream or a failed compress gives null.
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
