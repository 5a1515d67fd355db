/*
 * Connects Unity to the Android image picker. openGallery hands off to GalleryHelper.pickImage,
 * which starts the pick activity, and GalleryHelper later passes the outcome to onActivityResult
 * on a background thread. That method reads the chosen image through the activity's content
 * resolver, decodes it to a Bitmap and writes it as a PNG into the activity's cache directory. It
 * then sends the file's absolute path to the Unity object named by gameObjectName, or sends a
 * message to errorCallbackMethodName if any step fails. All state is held in static fields, and
 * setCallbackTarget should run before openGallery so callbacks reach the chosen object.
 */
package com.pelroria.galleryplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * GalleryPlugin provides a simple interface to open the Android image gallery
 * and select an image.
 */
public class GalleryPlugin {

    private static final String TAG = "GalleryPlugin";
    /**
     * Must match GalleryHelper's own request code (both 1001), because onActivityResult silently
     * ignores results carrying any other code.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * GalleryHelper keeps its own default target ("GalleryHandler"), so the two names differ until
     * setCallbackTarget sets both.
     */
    private static String gameObjectName = "GalleryHandlerCallback";
    private static String callbackMethodName = "OnImageSelected";
    private static String errorCallbackMethodName = "OnImageError";

    /**
     * Sets the game object to receive callbacks
     */
    public static void setCallbackTarget(String gameObject) {
        Log.d(TAG, "Setting callback target to: " + gameObject);
        gameObjectName = gameObject;
        // Also sets the target in GalleryHelper, so its log and error messages go to the same
        // Unity object.
        GalleryHelper.setCallbackTarget(gameObject);
    }

    /**
     * Opens the device gallery to select an image
     * Uses a headless fragment approach for activity result handling
     */
    public static void openGallery() {
        Log.d(TAG, "Opening gallery using fragment approach");
        try {
            // pickImage only posts its work to the main looper, so failures while adding the
            // fragment are reported by GalleryHelper itself; this catch sees only errors raised
            // while posting.
            GalleryHelper.pickImage();
        } catch (Exception e) {
            Log.e(TAG, "Error opening gallery", e);
            UnityPlayer.UnitySendMessage(gameObjectName, errorCallbackMethodName,
                    "Error opening gallery: " + e.getMessage());
        }
    }

    /**
     * Handles the result from the image selection
     * This method is called statically by the GalleryHelper fragment, on a background thread
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult called: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // A request code other than 1001 produces no Unity message at all, not even an error.
        if (requestCode == REQUEST_CODE) {
            // A cancelled pick or a missing result intent sends the cancel message to the error
            // callback instead of throwing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri uri = data.getData();
                    Log.d(TAG, "Selected image URI: " + uri);

                    // Open the selected image for reading
                    ParcelFileDescriptor parcelFileDescriptor =
                            UnityPlayer.currentActivity.getContentResolver().openFileDescriptor(uri, "r");

                    // Each failure below sends its own message: a null descriptor gives "Failed to
                    // open image file" and an undecodable image gives "Failed to decode image".
                    if (parcelFileDescriptor != null) {
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
                                parcelFileDescriptor.getFileDescriptor());
                        // The descriptor is closed once decoding finishes, since the Bitmap no
                        // longer reads from it.
                        parcelFileDescriptor.close();

                        if (bitmap != null) {
                            Log.d(TAG, "Bitmap decoded successfully, dimensions: " +
                                    bitmap.getWidth() + "x" + bitmap.getHeight());

                            // Save bitmap to temporary file and return path to Unity
                            String filePath = saveImageToCache(bitmap);
                            if (filePath != null) {
                                Log.d(TAG, "Image saved to cache: " + filePath);
                                UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, filePath);
                            } else {
                                Log.e(TAG, "Failed to save image to cache");
                                UnityPlayer.UnitySendMessage(gameObjectName, errorCallbackMethodName,
                                        "Failed to save image to cache");
                            }
                        } else {
                            Log.e(TAG, "Failed to decode bitmap from file descriptor");
                            UnityPlayer.UnitySendMessage(gameObjectName, errorCallbackMethodName,
                                    "Failed to decode image");
                        }
                    } else {
                        Log.e(TAG, "Failed to open file descriptor");
                        UnityPlayer.UnitySendMessage(gameObjectName, errorCallbackMethodName,
                                "Failed to open image file");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error processing gallery image", e);
                    UnityPlayer.UnitySendMessage(gameObjectName, errorCallbackMethodName, e.getMessage());
                }
            } else {
                Log.d(TAG, "Gallery selection cancelled or failed");
                UnityPlayer.UnitySendMessage(gameObjectName, errorCallbackMethodName,
                        "Gallery selection cancelled or failed");
            }
        }
    }

    /**
     * Saves the selected image to a cache directory and returns the file path
     */
    private static String saveImageToCache(Bitmap bitmap) {
        try {
            // Get the cache directory
            File cacheDir = UnityPlayer.currentActivity.getCacheDir();
            // The file name is fixed, so each successful pick overwrites the previous image at the
            // same path.
            File imageFile = new File(cacheDir, "selected_image.png");

            // Save the bitmap to the file
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            return imageFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Error saving image to cache", e);
            // Returning null makes onActivityResult send "Failed to save image to cache" to the
            // error callback.
            return null;
        }
    }

}
