/*
 * Supplies image helpers: lazily built Universal Image Loader display options with a shared
 * fade-in listener for the load methods, and routines that decode, downsample and rotate photos
 * from content or file URIs. The load methods skip a view whose tag already equals the URL, and
 * the listener writes that tag only on success, so the two stay paired. getBitmap and
 * unRotateImage share one pipeline: map the URI to a file for its EXIF orientation, pick a
 * power-of-two sample size against the GL texture limit, decode, then rotate; unRotateImage also
 * writes the result back.
 */
package com.fenreria.fenreria.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.cloudinary.utils.StringUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class ImageUtils {
    /**
     * Each options object and listener here is built on first request and then reused for the
     * process, and no getter reads its Context argument.
     */
    private static DisplayImageOptions largeProfileImageOptions;
    private static DisplayImageOptions profileImageOptions;
    private static DisplayImageOptions defaultItemImageOptions;
    private static DisplayImageOptions itemGalleryImageOptions;
    private static DisplayImageOptions itemCheckoutImageOptions;
    private static DisplayImageOptions relevanceImageOptions;
    private static DisplayImageOptions grantedWishGiverImageOptions;

    private static SimpleImageLoadingListener itemGalleryImageLoadingListener;
    private static SimpleImageLoadingListener defaultItemImageLoadingListener;

    @SuppressWarnings("deprecation")
	public static DisplayImageOptions getGrantedWishGiverImageOptions(Context context) {
        // Every options set turns off disk caching, applies EXIF orientation and shows the
        // no_image drawable on failure. This one, like the profile, item and checkout sets, also
        // skips the memory cache, so each display loads again.
        if (grantedWishGiverImageOptions == null) {
            grantedWishGiverImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .build();
        }

        return grantedWishGiverImageOptions;
    }

    public static DisplayImageOptions getProfileImageOptions(Context context) {
        if (profileImageOptions == null) {
            profileImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .build();
        }

        return profileImageOptions;
    }

    public static DisplayImageOptions getLargeProfileImageOptions(Context context) {
        if (largeProfileImageOptions == null) {
            largeProfileImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .build();
        }

        return largeProfileImageOptions;
    }

    public static DisplayImageOptions getItemCheckoutImageOptions(Context context) {
        if (itemCheckoutImageOptions == null) {
            itemCheckoutImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .build();
        }

        return itemCheckoutImageOptions;
    }

    public static DisplayImageOptions getDefaultItemImageOptions(Context context) {
        if (defaultItemImageOptions == null) {
            defaultItemImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .build();
        }

        return defaultItemImageOptions;
    }

    public static DisplayImageOptions getItemGalleryImageOptions(Context context) {
        // This is the only set that keeps decoded bitmaps in memory, and loadRelevanceImage uses
        // it, so a repeated relevance image can come from memory.
        if (itemGalleryImageOptions == null) {
            itemGalleryImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.no_image)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .build();
        }

        return itemGalleryImageOptions;
    }

    public static ImageLoadingListener getItemImageLoadingListener(Context context) {
        // One instance serves every view: it holds no per-view state and acts only on the view
        // passed to each callback.
        if (defaultItemImageLoadingListener == null) {
            defaultItemImageLoadingListener = new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The view stays hidden for the whole load. A failure shows it again so the
                    // no_image drawable appears, and a success shows it as the fade begins.
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                    // Records the URL now displayed, which the load methods compare against. Since
                    // only success sets it, a failed URL is tried again on the next call.
                    view.setTag(imageUri);
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(250);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Visibility returns only once the animation starts, so the hidden
                            // view appears at zero alpha and fades in rather than flashing.
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    view.startAnimation(anim);
                }
            };
        }

        return defaultItemImageLoadingListener;
    }

    public static void loadSmallProfileImage(Context context, String imageUrl, ImageView imageView) {
        // An empty URL is ignored and leaves the view as it is. A null tag never equals a URL, so
        // a fresh view always loads.
        if (!StringUtils.isEmpty(imageUrl) && !imageUrl.equals(imageView.getTag())) {
            // Any pending load on this view is cancelled first, so an earlier, slower request
            // cannot finish over the new one.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            ImageLoader.getInstance().displayImage(imageUrl, imageView, getProfileImageOptions(context), getItemImageLoadingListener(context));
        }
    }

    public static void loadItemImage(Context context, String imageUrl, ImageView imageView) {
        // Uses the same guard and cancel as loadSmallProfileImage, with the uncached item options.
        if (!StringUtils.isEmpty(imageUrl) && !imageUrl.equals(imageView.getTag())) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            ImageLoader.getInstance().displayImage(imageUrl, imageView, getDefaultItemImageOptions(context), getItemImageLoadingListener(context));
        }
    }

    public static void loadRelevanceImage(Context context, String imageUrl, ImageView imageView) {
        // Uses the same guard and cancel, but with the memory-caching gallery options.
        if (!StringUtils.isEmpty(imageUrl) && !imageUrl.equals(imageView.getTag())) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            ImageLoader.getInstance().displayImage(imageUrl, imageView, getItemGalleryImageOptions(context), getItemImageLoadingListener(context));
        }
    }

    /**
     * Decodes the whole image, turns landscape images upright by 90 degrees, shrinks the result
     * when maxImageDimension is positive and exceeded, and returns a square of the shorter side.
     * Example: a 4000x3000 source with a maximum of 1000 becomes 3000x4000; the ratios 3 and 4
     * give a scale of 0.25, and the 3000x3000 crop comes out 750x750.
     */
    public static Bitmap scaleImage(Context context, Uri photoUri, int maxImageDimension) throws IOException {
        Log.d("ImageUtils", String.format("Scaling image for URI: %s", photoUri));

        InputStream is = context.getContentResolver().openInputStream(photoUri);
        Bitmap src;
        try {
            // The image is decoded at full resolution with no sample size, so memory use grows
            // with the source's pixel count.
            src = BitmapFactoryInstrumentation.decodeStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        Matrix matrix = new Matrix();

        int rotatedWidth = src.getWidth();
        int rotatedHeight = src.getHeight();

        // Only images that are strictly wider turn; square and portrait images keep their
        // orientation and need no swap.
        if (rotatedHeight < rotatedWidth) {
            rotatedWidth = src.getHeight();
            rotatedHeight = src.getWidth();
            matrix.postRotate(90);
        }

        // A non-positive maximum, as the two-argument overload passes, turns scaling off, and so
        // does an image already within the limit.
        if (maxImageDimension > 0 && (rotatedWidth > maxImageDimension || rotatedHeight > maxImageDimension)) {
            float widthRatio = ((float) rotatedWidth) / ((float) maxImageDimension);
            float heightRatio = ((float) rotatedHeight) / ((float) maxImageDimension);
            // The larger ratio wins, so both sides end at or under the maximum while the aspect
            // ratio is kept.
            float maxRatio = Math.max(widthRatio, heightRatio);

            matrix.postScale((1f / maxRatio), (1f / maxRatio));
        }

        // The result is a square of the shorter side, as a picked photo is cropped square.
        return Bitmap.createBitmap(src, 0, 0, rotatedWidth, rotatedWidth, matrix, true);
    }

    public static Bitmap scaleImage(Context context, Uri photoUri) throws IOException {
        return scaleImage(context, photoUri, -1);
    }

    /**
     * Maps EXIF orientation codes to degrees, as the switch in getExifRotation does. Any other
     * code, including the mirrored and undefined ones, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Returns a path for a new JPEG in a Files folder under the app's external storage directory,
     * creating the folder when needed, or null if the folder cannot be created. The file itself is
     * not created.
     */
    public static File getUniqueImageFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + FenreriaApp.getAppContext().getPackageName()
                + "/Files");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has one-second resolution, so two calls within the same second return the
        // same path.
        String imageFileName = String.format("img_%s.jpg", timeStamp);
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageFileName);
        return mediaFile;
    }

    /**
     * Returns the image downsampled and turned upright according to EXIF, or null when the stream
     * cannot be opened or read. A URI that maps to no file still decodes, only without rotation.
     */
    public static Bitmap getBitmap(Uri imageUri, Context context) {
        File file = getFromMediaUri(context.getContentResolver(), imageUri);
        int rotationDegrees = getExifRotation(file);

        InputStream is = null;

        try {
            // The bounds pass opens its own stream, so the content is read twice.
            int maxSize = calculateBitmapSampleSize(imageUri, context);
            is = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = maxSize;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            Bitmap srcShape = BitmapFactoryInstrumentation.decodeStream(is, null, options);

            return Bitmap.createBitmap(srcShape, 0, 0, srcShape.getWidth(), srcShape.getHeight(), matrix, true);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Runs the same decode and rotation as getBitmap, then overwrites the source file with the
     * result. Errors are printed and swallowed, so the caller gets no sign of failure.
     */
    public static void unRotateImage(Uri imageUri, Context context) {
        File file = getFromMediaUri(context.getContentResolver(), imageUri);
        int rotationDegrees = getExifRotation(file);

        InputStream is = null;

        try {
            int maxSize = calculateBitmapSampleSize(imageUri, context);
            is = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = maxSize;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            Bitmap srcShape = BitmapFactoryInstrumentation.decodeStream(is, null, options);

            Bitmap rotatedImage =  Bitmap.createBitmap(srcShape, 0, 0, srcShape.getWidth(), srcShape.getHeight(), matrix, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is fully encoded in memory at quality 100 first, so the file is opened for
            // writing only after encoding succeeds.
            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] mData = baos.toByteArray();
            baos.close();

            // A content URI with no file path is caught only here, after decoding, and ends as a
            // logged FileNotFoundException.
            if (file == null) {
                throw new FileNotFoundException("No file path for " + imageUri);
            }
            // The original is replaced in place with the downsampled pixels. Bitmap.compress
            // writes no EXIF orientation tag, so a later getExifRotation on this file returns 0
            // and the image is not turned twice.
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                outStream.write(mData);
            } finally {
                outStream.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns 90, 180 or 270 from the EXIF orientation tag. A null file, a missing tag, a mirrored
     * orientation or a read error each give 0.
     */
    private static int getExifRotation(File file) {
        int rotation = 0;
        if (file != null) {
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                int rotationExif = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (rotationExif) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } catch (IOException e) {
                Log.e("ImageUtils", String.format("Error getting Exif data", e.getMessage()));
            }
        }

        return rotation;
    }

    /**
     * Reads only the header, then searches for the sample size. Example: a 6000x4000 image against
     * a limit of 4096 fails at 1, since 6000 is too large, and passes at 2 with 3000x2000, so it
     * returns 2.
     */
    private static int calculateBitmapSampleSize(Uri bitmapUri, Context context) throws IOException {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            is = context.getContentResolver().openInputStream(bitmapUri);
            // No bitmap is allocated here; only outWidth and outHeight are filled. They stay -1
            // when decoding fails, so the loop never runs and the scale stays 1.
            BitmapFactoryInstrumentation.decodeStream(is, null, options);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        int maxSize = getMaxImageSize();
        int scale = 1;

        // Double the sample size until both dimensions fit within the limit
        while (options.outHeight / scale > maxSize || options.outWidth / scale > maxSize) {
            // Doubling keeps the value a power of two, which BitmapFactory applies exactly; other
            // values would be rounded down to one.
            scale += scale;
        }

        return scale;
    }

    /**
     * A zero texture reading falls back to 2048, and any other value is capped at 4096, so 8192
     * gives 4096 and 2048 stays 2048.
     */
    private static int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();

        if (textureLimit == 0) {
            return 2048;
        }

        return Math.min(textureLimit, 4096);
    }

    private static int getMaxTextureSize() {
        // The one-element array starts at 0 and stays 0 if the query writes nothing, which
        // getMaxImageSize treats as unknown.
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        return maxSize[0];
    }

    /**
     * Maps a URI to a local File: file URIs use their path, and content URIs use a column from the
     * resolver's row. A null URI, another scheme, no row, an empty value or a SecurityException
     * each give null.
     */
    private static File getFromMediaUri(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        } else if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        } else if ("content".equals(uri.getScheme())) {
            final String[] filePathColumn = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
            Cursor cursor = null;

            try {
                cursor = resolver.query(uri, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex;

                    // For this gallery provider, the File is built from the DISPLAY_NAME column
                    // instead of DATA.
                    if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    } else {
                        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    }

                    if (columnIndex != -1) {
                        String filePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(filePath)) {
                            return new File(filePath);
                        }
                    }
                }
            } catch (SecurityException ignored) {
                // Ignore
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }


}
