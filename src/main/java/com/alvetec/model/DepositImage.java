/*
 * Holds one side of a deposit item as two files in app-private storage, a black-and-white image
 * and a color image, together with the image bounds and a list of result strings. The setters
 * write bytes synchronously on the calling thread, and setImage also decodes only the header to
 * record the dimensions in imageRect under DepositModel.LOCK. The getters run on the AppExecutors
 * disk-IO executor and report through ImageCallback or ImageDataCallback, while the *Sync readers
 * return null on any failure. Result strings ending in "Usability" count as warnings and all
 * others as errors.
 */
package com.alvetec.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AndroidException;

import com.jalretia.MainActivity;
import com.alvetec.AppExecutors;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DepositImage {
    /**
     * JPEG quality value on the 0–100 scale for color images.
     */
    public static final int VIP_COLOR_IMAGE_JPG_QUALITY = 30;

    /**
     * Null until setImage succeeds, and an all-zero Rect after clearImage.
     */
    private Rect imageRect;
    private final String imageName;
    private final String imageColorName;
    /**
     * Final and cleared in place, so getImageResults hands out this same live list, and changes
     * made through it affect the counts below.
     */
    private final ArrayList<String> imageResults;

    /**
     * Package-private, so only code in com.alvetec.model, such as DepositItem, creates these
     * objects.
     */
    DepositImage(String name, String colorName) {
        imageName = name;
        imageColorName = colorName;
        imageResults = new ArrayList<String>();
    }

    public Rect
    getImageRect() {
        return imageRect;
    }

    public ArrayList<String>
    getImageResults() {
        return imageResults;
    }

    public void
    clearImageResults() {
        imageResults.clear();
    }

    public void
    addResult(String result) {
        imageResults.add(result);
    }

    public void
    getImage(final ImageCallback callback) {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = MainActivity.getAppContext();
                    // Opening the file only proves that it exists: a missing file throws
                    // FileNotFoundException, handled below, and decoding then reads by path
                    // instead of from the stream.
                    FileInputStream inputStream = context.openFileInput(imageName);
                    if (inputStream != null) {
                        inputStream.close();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // RGB_565 uses 2 bytes per pixel instead of 4, so a 1600×700 image needs
                        // 2,240,000 bytes rather than 4,480,000; getImageColor keeps the default
                        // 4-byte format.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inSampleSize = 1;   // highest res

                        // getFilesDir() is the directory that openFileOutput wrote to, so this
                        // path names the same file that setImage created.
                        final String imagePath = String.format("%s/%s", context.getFilesDir(), imageName);
                        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
                        final BitmapDrawable returnImage = new BitmapDrawable(context.getResources(), bmp);
                        returnImage.setCallback(null);

                        // Success is posted to the main thread so the callback can touch views
                        // directly.
                        AppExecutors.getInstance().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(returnImage);
                            }
                        });
                    }
                } catch (FileNotFoundException e){
                    // Errors, unlike success, are reported on the disk-IO thread.
                    callback.onError(e);
                } catch (Exception e){
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    public void
    setImage(byte[] imageBytes) {
        try {
            final Context context = MainActivity.getAppContext();

            // MODE_PRIVATE replaces any earlier file with this name, and the stream is closed
            // before the bounds are decoded.
            try (FileOutputStream outputStream = context.openFileOutput(imageName, Context.MODE_PRIVATE)) {
                outputStream.write(imageBytes);
            }

            //now set image rect:  we're not holding on to image data, but we still need to know the image dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode allocates no pixels and only fills outWidth
            // and outHeight; undecodable bytes leave both at -1, giving Rect(0, 0, -1, -1).
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;   // highest res

            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            int h = options.outHeight;
            int w = options.outWidth;

            // imageRect is replaced under the shared lock, as clearImage does. A failed write is
            // only printed, so the caller gets no signal and the old rect remains.
            synchronized (DepositModel.LOCK) {
                imageRect = new Rect(0, 0, w, h);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface
    ImageDataCallback {
        void onSuccess(byte[] data);
        void onError(Exception exception);
    }

    public void
    getImageData(final ImageDataCallback callback) {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                // Both callbacks run on the disk-IO thread; a null read is turned into a
                // NullPointerException for onError.
                byte[] bytes = getImageDataSync();

                if(bytes == null) {
                    callback.onError(new NullPointerException());
                    return;
                }

                callback.onSuccess(bytes);
            }
        });
    }

    public byte[]
    getImageDataSync() {
        final Context context = MainActivity.getAppContext();
        byte[] result = null;
        try {
            FileInputStream inputStream = context.openFileInput(imageName);
            // available() on a freshly opened file stream gives the remaining bytes, which is the
            // file size, so one read of that length should fill the array. An empty file gives a
            // zero-length array, not null.
            int l = inputStream.available();
            result = new byte[l];
            int nr = inputStream.read(result, 0, l);
            inputStream.close();
            if (nr != l)
                throw new AndroidException("B/W Image Read Error");
        } catch (Exception e) {
            e.printStackTrace();
            // a failed or short read is no image
            result = null;
        }
        return result;
    }

    public void
    getImageColor(final ImageCallback callback) {
        // Same flow as getImage, but with the default full-color pixel format.
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = MainActivity.getAppContext();
                    FileInputStream inputStream = context.openFileInput(imageColorName);
                    if (inputStream != null) {
                        inputStream.close();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 1;   // highest res

                        final String imagePath = String.format("%s/%s", context.getFilesDir(), imageColorName);
                        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
                        BitmapDrawable returnImage = new BitmapDrawable(context.getResources(), bmp);
                        returnImage.setCallback(null);

                        // Unlike getImage, success here is delivered on the disk-IO thread, so a
                        // caller that updates views must post to the main thread itself.
                        callback.onSuccess(returnImage);
                    }
                } catch (FileNotFoundException e){
                    callback.onError(e);
                } catch (Exception e){
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    public void
    setImageColor(byte[] imageColorBytes) {
        try {
            Context context = MainActivity.getAppContext();
            // The color setter leaves imageRect alone, so the bounds come only from the
            // black-and-white image.
            try (FileOutputStream outputStream = context.openFileOutput(imageColorName, Context.MODE_PRIVATE)) {
                outputStream.write(imageColorBytes);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void
    getImageColorData(final ImageDataCallback callback) {
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = getImageColorDataSync();

                if(bytes == null) {
                    callback.onError(new NullPointerException());
                    return;
                }

                callback.onSuccess(bytes);
            }
        });
    }

    public byte[]
    getImageColorDataSync() {
        final Context context = MainActivity.getAppContext();
        byte[] result = null;
        try {
            FileInputStream inputStream = context.openFileInput(imageColorName);
            int l = inputStream.available();
            result = new byte[l];
            int nr = inputStream.read(result, 0, l);
            inputStream.close();
            if (nr != l)
                throw new AndroidException("Color Image Read Error");
        } catch (Exception e) {
            e.printStackTrace();
            // a failed or short read is no image
            result = null;
        }
        return result;
    }

    public boolean
    isImagePresent() {
        // Only the black-and-white file is checked; a color file on its own does not count as
        // present.
        boolean result = false;
        try {
            final Context context = MainActivity.getAppContext();
            FileInputStream inputStream = context.openFileInput(imageName);
            if (inputStream != null) {
                inputStream.close();
                result = true;
            }
        } catch (Exception e){
        }
        return result;
    }

    public void
    clearImage() {
        try {
            final Context context = MainActivity.getAppContext();
            synchronized (DepositModel.LOCK) {
                // An empty Rect is used instead of null, so after clearing, getImageRect returns a
                // 0×0 rect.
                imageRect = new Rect();
                imageResults.clear();
            }
            // Deleting a file that does not exist returns false rather than throwing, so clearing
            // twice does no harm.
            context.deleteFile(imageName);
            context.deleteFile(imageColorName);
        } catch (Exception e){
        }
    }

    public interface
    ImageCallback {
        void onSuccess(BitmapDrawable image);
        void onError(Exception exception);
    }

    public boolean
    hasErrors() {
        // The suffix test is case-sensitive; for results ["TooDark", "DateUsability"], hasErrors
        // is true and countErrors and countWarnings are both 1.
        for (String s : imageResults) {
            if (!s.endsWith("Usability")) {
                return true;
            }
        }
        return false;
    }

    public int
    countErrors() {
        int e = 0;
        for (String s : imageResults) {
            if (!s.endsWith("Usability")) {
                e += 1;
            }
        }
        return e;
    }

    public boolean
    hasWarnings() {
        for (String s : imageResults) {
            if (s.endsWith("Usability")) {
                return true;
            }
        }
        return false;
    }

    public int
    countWarnings() {
        int w = 0;
        for (String s : imageResults) {
            if (s.endsWith("Usability")) {
                w += 1;
            }
        }
        return w;
    }
}
