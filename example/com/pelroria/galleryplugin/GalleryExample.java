/*
 * Runs one gallery pick under Robolectric, playing both the Unity game and the gallery app, and
 * prints what the plug-in logs. The activity is set on UnityPlayer before openGallery, and idling
 * the main looper lets the pick intent be started. That intent is then answered with the -Dimage
 * file or with a cancel. Polling the Unity log at the end gives the off-thread result time to
 * arrive.
 */
package com.pelroria.galleryplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: plays Unity's part, and the gallery's, for one pick. Not a test; it asserts nothing.
 * mvn -q test -Dtest=GalleryExample -Dimage=PATH [-Dtarget=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryExample {

    @Test
    public void run() throws InterruptedException {
        // Unity's player: the game's activity, and the C# script's calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Sends every log line to the console, including the Unity messages the stub logs; this is
        // the run's only output.
        ShadowLog.stream = System.out;
        String target = System.getProperty("target");
        if (target != null) {
            GalleryPlugin.setCallbackTarget(target);
        }
        GalleryPlugin.openGallery();
        shadowOf(Looper.getMainLooper()).idle();

        // The gallery app: answers the pick with the named file, or cancels it.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        String image = System.getProperty("image");
        if (image == null) {
            shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        } else {
            Intent picked = new Intent().setData(Uri.fromFile(new File(image)));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The result is handled off the main thread: wait for the callback after the helper's note.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("Unity").size() < 2; i++) {
            Thread.sleep(50);
        }
    }
}
