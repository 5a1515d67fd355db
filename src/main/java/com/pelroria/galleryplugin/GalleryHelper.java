package com.pelroria.galleryplugin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Fragment that handles gallery selection and activity results
 */
public class GalleryHelper extends Fragment {

    private static final String TAG = "GalleryHelper";
    /**
     * Must equal GalleryPlugin.REQUEST_CODE, because the plugin ignores results that carry any
     * other code.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * This Unity object receives "LogFromJava" and "OnImageError". GalleryPlugin.setCallbackTarget
     * updates it together with the plugin's own target.
     */
    private static String gameObjectName = "GalleryHandler";

    public static void setCallbackTarget(String objectName) {
        gameObjectName = objectName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes such as rotation, so a pending pick
        // result still reaches it.
        setRetainInstance(true);
    }

    /**
     * Navigates to the gallery to select an image
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Handles the gallery result and removes this fragment afterwards
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult called in fragment: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Notify Unity of activity result
        UnityPlayer.UnitySendMessage(gameObjectName, "LogFromJava", "onActivityResult in fragment");

        // Call GalleryPlugin's static method to handle the result. Decoding and saving a large
        // photo takes seconds, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GalleryPlugin.onActivityResult(requestCode, resultCode, data);
            }
        }).start();

        // Remove fragment when done
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment is removed after every result, cancelled ones included, so the next
                // pickImage adds a fresh fragment.
                try {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(GalleryHelper.this);
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    Log.e(TAG, "Error removing fragment", e);
                }
            }
        });
    }

    /**
     * Static method to initiate image picking
     */
    public static void pickImage() {
        // Use Unity's currentActivity directly
        final Activity unityActivity = UnityPlayer.currentActivity;

        // Use Handler to ensure fragment operations run on the main UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on the main thread, where fragment transactions must be made. The
                    // activity used is the one that was current when pickImage was called.
                    FragmentManager fragmentManager = unityActivity.getFragmentManager();
                    // Looking up by this tag lets a fragment still attached from an earlier pick
                    // be reused instead of adding a second one.
                    final String FRAGMENT_TAG = "GalleryHelper";

                    // Check if the fragment already exists
                    GalleryHelper fragment = (GalleryHelper) fragmentManager.findFragmentByTag(FRAGMENT_TAG);

                    if (fragment == null) {
                        // Create new fragment if it doesn't exist
                        fragment = new GalleryHelper();

                        // startActivityForResult needs the fragment attached, so pending
                        // transactions are executed right after the commit, before openGallery is
                        // called.
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(fragment, FRAGMENT_TAG);
                        transaction.commit();

                        // Execute pending transactions to ensure fragment is added
                        fragmentManager.executePendingTransactions();
                    }

                    // Open gallery
                    fragment.openGallery();
                } catch (Exception e) {
                    // Errors in this posted task never reach the catch in
                    // GalleryPlugin.openGallery, so they are reported to Unity here.
                    Log.e(TAG, "Error initializing gallery fragment", e);
                    // Report error to Unity
                    UnityPlayer.UnitySendMessage(gameObjectName, "OnImageError",
                            "Error initializing gallery: " + e.getMessage());
                }
            }
        });
    }

}
