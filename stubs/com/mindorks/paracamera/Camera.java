// Stand-in for the camera library's Camera: the picture is taken by the device's camera app
// (ACTION_IMAGE_CAPTURE) into a file in the app's own storage, which is then read back here.
package com.mindorks.paracamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class Camera {
    public static final int REQUEST_TAKE_PHOTO = 1234;
    private final Activity activity;
    private final Builder builder;
    private final File file;

    private Camera(Activity activity, Builder builder) {
        this.activity = activity;
        this.builder = builder;
        file = new File(new File(activity.getFilesDir(), builder.directory), builder.name + "." + builder.imageFormat);
    }

    public void takePicture() {
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".camera", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /** The picture scaled to the image height, turned upright when asked; null when there is none. */
    public Bitmap getCameraBitmap() {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        float scale = (float) builder.imageHeight / bitmap.getHeight();
        matrix.postScale(scale, scale);
        if (builder.resetToCorrectOrientation) {
            try {
                int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public void deleteImage() {
        file.delete();
    }

    public static class Builder {
        private boolean resetToCorrectOrientation;
        private String directory = "";
        private String name = "image";
        private String imageFormat = "jpeg";
        private int imageHeight = 1000;

        public Builder resetToCorrectOrientation(boolean reset) {
            resetToCorrectOrientation = reset;
            return this;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setImageFormat(String imageFormat) {
            this.imageFormat = imageFormat;
            return this;
        }

        /** The camera app's file is kept as it wrote it; the app compresses what it sends itself. */
        public Builder setCompression(int compression) {
            // The quality argument is dropped in this stub, unlike the library, whose Camera uses
            // it as the compression quality when it saves the picture.
            return this;
        }

        public Builder setImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public Camera build(Activity activity) {
            return new Camera(activity, this);
        }
    }
}
