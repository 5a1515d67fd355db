/*
 * Checks the plug-in's gallery round trip under Robolectric, with the stub UnityPlayer logging
 * each callback under the tag Unity. setUp installs a fresh activity and the target Player. pick
 * opens the gallery, answers the started ACTION_PICK intent as a gallery would, and waits for two
 * Unity lines, which unityMessages reads back in order. Because the waits count lines, a test that
 * picks more than once must clear ShadowLog between picks.
 */
package com.pelroria.galleryplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drives the plug-in as Unity does, and answers the pick as a gallery does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPluginTest {

    /**
     * Six ARGB_8888 pixels read as a bitmap 3 wide and 2 high; PNG is lossless, so the saved copy
     * must give back exactly these values.
     */
    private static final int[] PIXELS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF123456, 0xFFFFFFFF, 0xFF000000};

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The target Player is why every expected message below starts with "Player.".
        GalleryPlugin.setCallbackTarget("Player");
    }

    @Test
    public void pickedImageIsSavedAndItsPathSentToTarget() throws Exception {
        File png = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(PIXELS, 3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image is decoded and saved off the main thread: note the thread that reports it.
        List<Thread> savers = new CopyOnWriteArrayList<>();
        // A stream that discards all output but records the thread printing the "Image saved to
        // cache" note, so the test can tell where the save ran.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("Image saved to cache")) {
                    savers.add(Thread.currentThread());
                }
            }
        };

        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Resetting the stream keeps later logging out of the recorder.
        ShadowLog.stream = null;
        // savers.get(0) throws if the note was never printed, so this also checks that the save
        // happened.
        assertNotSame(Looper.getMainLooper().getThread(), savers.get(0));

        List<String> messages = unityMessages();
        // Index 0 is always the helper's note, and index 1 is the outcome.
        assertEquals("Player.LogFromJava(onActivityResult in fragment)", messages.get(0));
        String path = new File(activity.getCacheDir(), "selected_image.png").getAbsolutePath();
        assertEquals("Player.OnImageSelected(" + path + ")", messages.get(1));
        Bitmap saved = BitmapFactory.decodeFile(path);
        int[] pixels = new int[PIXELS.length];
        // A stride of 3 reads the 3×2 image row by row into six ints, the same order as PIXELS.
        saved.getPixels(pixels, 0, 3, 0, 0, 3, 2);
        assertEquals(List.of(3, 2), List.of(saved.getWidth(), saved.getHeight()));
        assertArrayEquals(PIXELS, pixels);
        // After the result the helper fragment is gone, so a lookup by its tag gives null.
        assertNull(activity.getFragmentManager().findFragmentByTag("GalleryHelper"));
    }

    @Test
    public void failedPicksSendErrorsToTarget() throws Exception {
        pick(Activity.RESULT_CANCELED, null);
        assertEquals("Player.OnImageError(Gallery selection cancelled or failed)", unityMessages().get(1));
        assertNull(activity.getFragmentManager().findFragmentByTag("GalleryHelper"));

        File text = new File(activity.getFilesDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        // Without clearing, the earlier two lines would already satisfy pick's wait, and get(1)
        // would return the old cancel message.
        ShadowLog.clear();
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("Player.OnImageError(Failed to decode image)", unityMessages().get(1));

        File missing = new File(activity.getFilesDir(), "missing.png");
        ShadowLog.clear();
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        // Only the prefix is checked, because the error text begins with the missing file's path
        // and the rest is not fixed.
        assertTrue(unityMessages().get(1).startsWith("Player.OnImageError(" + missing.getPath()));

        ShadowLog.clear();
        // A result under request code 1002 is ignored, leaving no Unity line at all, not even the
        // note.
        GalleryPlugin.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(List.of(), unityMessages());

        // With no activity, openGallery reports the failure itself, so the error is message 0,
        // with no helper note ahead of it.
        UnityPlayer.currentActivity = null;
        GalleryPlugin.openGallery();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityMessages().get(0).startsWith("Player.OnImageError(Error initializing gallery: "));
    }

    @Test
    public void secondOpenReusesAttachedHelper() {
        GalleryPlugin.openGallery();
        GalleryPlugin.openGallery();
        shadowOf(Looper.getMainLooper()).idle();

        // Two opens before the looper runs still leave a single fragment, so the helper is reused.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    /**
     * Opens the gallery as the game does, answers the pick with the given result, and waits for
     * the callback that follows the helper's note.
     */
    private void pick(int resultCode, Intent data) throws InterruptedException {
        GalleryPlugin.openGallery();
        shadowOf(Looper.getMainLooper()).idle();
        // The next started activity is the plug-in's pick intent, checked by its action.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());
        shadowOf(activity).receiveResult(started, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        // It waits up to 10 s for the note and the outcome, then returns anyway, leaving any
        // shortfall to the caller's get(1) or assert.
        for (int i = 0; i < 200 && unityMessages().size() < 2; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Gathers the message text of each log entry tagged Unity, in logged order, in the stub's form
     * object.method(message).
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
