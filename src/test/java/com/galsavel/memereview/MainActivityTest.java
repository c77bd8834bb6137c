/*
 * Robolectric tests drive MainActivity with a fake microphone: Mic feeds synthetic 16-bit samples
 * through ShadowAudioRecord at about real-time pace. Each test waits for the "Audio Dispatcher"
 * thread to end before checking which MRSound clips play, where the clap emoji moved, and how
 * permission answers and the lifecycle start and stop reading. setUp clears the activity's static
 * clap and sound times, which would otherwise carry over from one test to the next.
 */
package com.galsavel.memereview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

    // A room's noise, with claps filling whole 1024-sample buffers, read in real time.
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Number of 2048-byte buffers before the source ends; claps holds the indexes of buffers
         * filled with loud samples.
         */
        final int buffers;
        final List<Integer> claps;
        /**
         * Written by the dispatcher thread and polled by the test thread, so it is volatile; it
         * counts bytes, not samples.
         */
        volatile long read;
        long start;

        Mic(int buffers, Integer... claps) {
            this.buffers = buffers;
            this.claps = Arrays.asList(claps);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            if (start == 0) start = System.currentTimeMillis();
            // Returning -1 once every buffer is read ends the stream, which lets the dispatcher
            // thread finish; the long multiply avoids int overflow.
            if (read >= buffers * 2048L) return -1;
            for (int i = 0; i < size; i += 2) {
                // The buffer index comes from the byte position: with read 4096 and i 0, (4096 +
                // 0) / 2048 gives buffer 2, so a clap at 2 gives level 20000 rather than 50.
                int level = claps.contains((int) ((read + i) / 2048)) ? 20000 : 50;
                int sample = (int) ((2 * Math.random() - 1) * level);
                // Little-endian: the low byte comes first, then the high byte.
                data[offset + i] = (byte) sample;
                data[offset + i + 1] = (byte) (sample >> 8);
            }
            read += size;
            // Sleeps until the wall clock catches up with the bytes handed out, so 2048 bytes take
            // about 46 ms; a negative delay returns at once.
            LockSupport.parkNanos((start + read * 1000 / 44100 - System.currentTimeMillis()) * 1000000);
            return size;
        }
    }

    @Before
    public void setUp() {
        MainActivity.lastClapTime = 0;
        MainActivity.lastSoundTime = 0;
        // Gives every clip a duration of 1000 ms and no preparation delay, so the shadow players
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    ActivityController<MainActivity> launch(Mic mic, boolean granted) {
        // The source and the permission are set before setup() so the activity sees them as it
        // starts.
        ShadowAudioRecord.setSourceProvider(record -> mic);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MICROPHONE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void grant(MainActivity activity, int answer) {
        activity.onRequestPermissionsResult(200, MICROPHONE, new int[]{answer});
    }

    static void awaitDispatcher() throws InterruptedException {
        // Joins each thread named "Audio Dispatcher"; if none exists, it returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Audio Dispatcher")) thread.join();
        }
    }

    static List<Long> playing(MainActivity activity) {
        List<Long> beatTimes = new ArrayList<>();
        for (MRSound mrSound : activity.mrSounds) {
            // Beat times of the clips now playing, in mrSounds order.
            if (mrSound.getSound().isPlaying()) beatTimes.add(mrSound.beatTime);
        }
        return beatTimes;
    }

    @Test
    public void launchShowsTheViewsLoadsTheClipsAndAsksForTheMicrophone() {
        MainActivity activity = launch(new Mic(0), false).get();

        assertTrue(activity.clapEmoji.getParent() instanceof ConstraintLayout);
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(7, activity.mrSounds.size());
        for (MRSound mrSound : activity.mrSounds) assertNotNull(mrSound.getSound());
        assertArrayEquals(MICROPHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void microphoneIsReadFromTheGrantUntilDestroy() throws Exception {
        Mic mic = new Mic(60);
        ActivityController<MainActivity> controller = launch(mic, false);
        MainActivity activity = controller.get();

        grant(activity, PackageManager.PERMISSION_DENIED);
        awaitDispatcher();
        // A denial starts no thread, so awaitDispatcher returns at once and nothing is read.
        assertEquals(0, mic.read);

        grant(activity, PackageManager.PERMISSION_GRANTED);
        while (mic.read == 0) Thread.sleep(10);
        controller.pause().stop().destroy();
        awaitDispatcher();
        // Destroying before the 60 buffers are used up shows that reading stopped early, and each
        // player ends in State.END.
        assertTrue(mic.read < 60 * 2048);
        for (MRSound mrSound : activity.mrSounds) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(mrSound.getSound()).getState());
        }
    }

    @Test
    public void clapMovesTheEmojiWithinTheMiddleOfItsLayout() throws Exception {
        MainActivity activity = launch(new Mic(6, 2), false).get();
        float x0 = activity.clapEmoji.getX();
        grant(activity, PackageManager.PERMISSION_GRANTED);
        awaitDispatcher();
        // The emoji stays put until the main looper runs, so the move is posted to the main
        // thread.
        assertEquals(x0, activity.clapEmoji.getX(), 0);
        shadowOf(activity.getMainLooper()).idle();

        View layout = (View) activity.clapEmoji.getParent();
        float x = activity.clapEmoji.getX() / layout.getWidth();
        float y = activity.clapEmoji.getY() / layout.getHeight();
        assertTrue(x + "," + y, x >= 0.1 && x < 0.9 && y >= 0.1 && y < 0.9);
    }

    // A buffer is about 46 ms: 9 buffers make a gap of 418 ms, 18 one of 836 ms.
    @Test
    public void pairsOfClapsPlayTheNearestClip() throws Exception {
        // 20-29 play 500; 37 is too soon after it; 46-64 play 800; 86-108 (1021 ms) and 108-113
        // (232 ms) are outside the window.
        MainActivity activity = launch(new Mic(119, 20, 29, 37, 46, 64, 86, 108, 113), true).get();
        awaitDispatcher();

        assertEquals(Arrays.asList(500L, 800L), playing(activity));
        // The claps at 108 and 113 play nothing, so the last clap comes after the last sound.
        assertTrue(MainActivity.lastClapTime > MainActivity.lastSoundTime);
    }

    @Test
    public void clapsWhilePausedPlayNothing() throws Exception {
        Mic mic = new Mic(60, 10, 28, 45, 54);
        ActivityController<MainActivity> controller = launch(mic, false);
        grant(controller.get(), PackageManager.PERMISSION_GRANTED);
        controller.pause();
        while (mic.read < 36 * 2048) Thread.sleep(10);
        controller.resume();
        awaitDispatcher();

        assertEquals(Arrays.asList(500L), playing(controller.get()));
    }

    @Test
    public void nearestBeatWinsAndTiesKeepTheEarlierClip() {
        MainActivity activity = launch(new Mic(0), false).get();

        List<MRSound> mrSounds = activity.mrSounds; // beats 500, 550, 600, 650, 660, 700, 800
        // 620 is 20 from 600 and 30 from 650; 575 is 25 from both 550 and 600, and the earlier one
        // wins; out-of-range values take the first or last clip.
        assertSame(mrSounds.get(2).getSound(), activity.getClosestMRSound(620));
        assertSame(mrSounds.get(1).getSound(), activity.getClosestMRSound(575));
        assertSame(mrSounds.get(0).getSound(), activity.getClosestMRSound(100));
        assertSame(mrSounds.get(6).getSound(), activity.getClosestMRSound(2000));
    }
}
