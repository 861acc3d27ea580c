/*
 * Runs camera capture and gallery picking for photos and videos, and reports the results to the
 * host through named callbacks. Capture writes into a temporary cache file whose Uri is held as
 * the current target and in a list until clearTemporaryFiles deletes it. Picking goes through
 * DialogHelper and leaves the chosen paths for getFiles. onActivityResult maps each request code
 * to its callback, or to the cancel callback on any other result. getScaledBitmap reads an image
 * by Uri, rotates it upright from EXIF data, shrinks it to fit a box and returns JPEG bytes.
 */
package com.vw.plugins.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;

import com.vw.plugins.Plugin;
import com.vw.plugins.dialog.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class Media extends Plugin {

    /**
     * Consecutive request codes, so onActivityResult can recognise its own requests by testing the
     * range TAKE_PHOTO..PICK_VIDEO.
     */
    private static final int TAKE_PHOTO = 0, PICK_PHOTO = 1, RECORD_VIDEO = 2, PICK_VIDEO = 3;

    /**
     * Names passed to sendMessage when a result arrives; they are read at that moment, so setters
     * must run before the request is started.
     */
    private String takePhotoCallback, pickPhotoCallback, recordVideoCallback, pickVideoCallback, cancelMediaCallback;

    /**
     * Every camera target created so far, including ones already reported to the host, kept until
     * clearTemporaryFiles deletes them.
     */
    private ArrayList<Uri> temporaryFiles = new ArrayList<>();
    /**
     * Only the most recent camera target is kept, and it is the Uri reported when a capture result
     * arrives.
     */
    private Uri tempCameraFilePath;

    /**
     * Paths from the latest pick, or null; reset on every RESULT_OK, so a later capture also
     * empties it.
     */
    private String[] files = null;

    public Media(Activity context) {
        super(context);
    }

    public void setTakePhotoCallback(String takePhotoCallback) {
        this.takePhotoCallback = takePhotoCallback;
    }

    public void setPickPhotoCallback(String pickPhotoCallback) {
        this.pickPhotoCallback = pickPhotoCallback;
    }

    public void setRecordVideoCallback(String recordVideoCallback) {
        this.recordVideoCallback = recordVideoCallback;
    }

    public void setPickVideoCallback(String pickVideoCallback) {
        this.pickVideoCallback = pickVideoCallback;
    }

    public void setCancelMediaCallback(String cancelMediaCallback) {
        this.cancelMediaCallback = cancelMediaCallback;
    }

    public String[] getFiles() {
        return files;
    }

    public void clearTemporaryFiles() {
        File tempCameraFile;

        for (Uri temporaryFilePath : temporaryFiles) {
            // A FileProvider Uri's path (/cache/<name>) is not the file's path; the camera files
            // are made in the cache directory
            tempCameraFile = new File(context.getCacheDir(), temporaryFilePath.getLastPathSegment());
            if (tempCameraFile.exists()) {
                if (!tempCameraFile.delete())
                    logException(new Exception("Couldn't delete temporary file: " + temporaryFilePath.getPath()));
            } else {
                logException(new Exception("Temporary file doesn't exists: " + temporaryFilePath.getPath()));
            }
        }
        // The list is emptied even when a delete failed, so an undeleted file is not tried again.
        temporaryFiles.clear();
    }

    public void takePhoto() {
        openCamera(MediaStore.ACTION_IMAGE_CAPTURE, "jpg", TAKE_PHOTO);
    }

    public void pickPhoto(boolean multiple) {
        // multiple lets the user choose several images; the result comes back in onActivityResult
        // under PICK_PHOTO.
        DialogHelper.pickFile(context, "image/*", multiple, PICK_PHOTO);
    }

    public void recordVideo() {
        openCamera(MediaStore.ACTION_VIDEO_CAPTURE, "mp4", RECORD_VIDEO);
    }

    public void pickVideo(boolean multiple) {
        DialogHelper.pickFile(context, "video/*", multiple, PICK_VIDEO);
    }

    /**
     * createTempFile adds random digits to the UUID prefix, so each call gets a new file.
     * setWritable(true, false) grants write access to all users so another app's process can write
     * into it.
     */
    private void openCamera(String action, String extension, int requestCode) {
        Uri tempFilePath = null;
        try {
            // Create a temporary file for the picture ready to be filled with the camera
            File tempCameraFile = File.createTempFile(UUID.randomUUID().toString(), "." + extension, context.getCacheDir());
            if (!tempCameraFile.setWritable(true, false))
                logException(new Exception("Couldn't set temporary file writable."));
            // For SDK versions >= 24 uri sharing via FileProvider must be used
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tempFilePath = FileProvider.getUriForFile(context, "com.vw.plugins.provider", tempCameraFile);
            } else {
                tempFilePath = Uri.fromFile(tempCameraFile);
            }
        } catch (Exception e) {
            logException(e);
        }

        // If the file or its Uri could not be made, no camera opens and no callback fires, not
        // even the cancel one.
        if (tempFilePath != null) {
            tempCameraFilePath = tempFilePath;
            // Add path to array for later
            temporaryFiles.add(tempCameraFilePath);
            // Create the camera intent
            Intent cameraIntent = new Intent(action);
            // The camera app writes the capture to this Uri instead of returning it in the result
            // intent, which is why the capture branch below ignores data.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraFilePath);
            // Open the camera
            context.startActivityForResult(cameraIntent, requestCode);
        } else {
            logException(new Exception("Couldn't write a temporary file."));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            files = null;
            switch (requestCode) {
                case TAKE_PHOTO:
                case RECORD_VIDEO:
                    try {
                        if (requestCode == TAKE_PHOTO) {
                            // The callback carries the Uri string itself, a content Uri from API
                            // 24 and a file Uri before; getScaledBitmap accepts either form.
                            sendMessage(takePhotoCallback, tempCameraFilePath.toString());
                        } else {
                            sendMessage(recordVideoCallback, tempCameraFilePath.toString());
                        }
                    } catch (Exception e) {
                        logException(e);
                    }
                    break;
                case PICK_PHOTO:
                case PICK_VIDEO:
                    try {
                        // The paths are not sent with the callback; the host fetches them through
                        // getFiles once the callback arrives.
                        files = DialogHelper.getFilePaths(data);
                        if (requestCode == PICK_PHOTO) {
                            sendMessage(pickPhotoCallback);
                        } else {
                            sendMessage(pickVideoCallback);
                        }
                    } catch (Exception e) {
                        logException(e);
                    }
                    break;
            }
        } else if (requestCode >= TAKE_PHOTO && requestCode <= PICK_VIDEO) {
            // Any result other than RESULT_OK for one of these requests triggers the cancel
            // callback.
            sendMessage(cancelMediaCallback);
        }
    }

    /**
     * Returns JPEG bytes at quality 100, or null if any step fails, including a null bitmap from
     * the helper, which makes compress throw.
     */
    public byte[] getScaledBitmap(String filePath, int width, int height) {
        byte[] imageArray = null;
        try {
            Uri filePathUri = Uri.parse(filePath);
            Bitmap bitmap;
            // Opening through the ContentResolver handles content and file Uris alike; the stream
            // is closed before compression starts.
            try (InputStream inputStream = context.getContentResolver().openInputStream(filePathUri)) {
                bitmap = getScaledBitmap(filePathUri, inputStream, width, height);
            }

            ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baOutputStream);
            imageArray = baOutputStream.toByteArray();
        } catch (Exception e) {
            logException(e);
        }
        return imageArray;
    }

    private Bitmap getScaledBitmap(Uri filePath, InputStream inputStream, int width, int height) {
        Bitmap bitmap = null;
        try {
            // decodeStream returns null for data it cannot decode; the later getWidth call then
            // throws and the method returns null.
            bitmap = BitmapFactory.decodeStream(inputStream);
            // Get rotation matrix, so all pictures are displayed correctly
            Matrix matrix = new Matrix();
            ExifInterface exif;
            // The FileDescriptor constructor of ExifInterface exists from API 24 and lets content
            // Uris be read; before that, only the Uri's path is used, which suits a file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(filePath, "r")) {
                    exif = new ExifInterface(descriptor.getFileDescriptor());
                }
            } else {
                exif = new ExifInterface(filePath.getPath());
            }

            // A missing tag or any other value, including the mirrored orientations, leaves the
            // matrix unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }

            // Check for scaling, on the picture as it is shown (a quarter turn swaps its sides)
            RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Example: a 4000x3000 bitmap tagged ROTATE_90 maps to a 3000x4000 rectangle, so the
            // limits are checked against the upright size.
            matrix.mapRect(shown);
            // Images are only shrunk, never enlarged, and one factor keeps the aspect ratio.
            // Example: shown 3000x4000 with limits 800x600 gives min(0.267, 0.15) = 0.15, which
            // yields 450x600.
            if (shown.width() > width || shown.height() > height) {
                // The target width is divided by the shown width and the target height by the
                // shown height. Example: a 4000x3000 bitmap with width 800 and height 600 gives
                // min(0.2, 0.2) = 0.2, which yields 800x600.
                float scale = Math.min(width / shown.width(), height / shown.height());
                matrix.postScale(scale, scale);
            }

            // Creates a new picture with the given rotation and scaling applied
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (Exception e) {
            logException(e);
            // Any failure, an unreadable EXIF block included, discards the decoded image, so the
            // caller gets null rather than an unrotated picture.
            bitmap = null;
        }
        return bitmap;
    }

}
