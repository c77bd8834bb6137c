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

    // The microphone: a room's noise, and claps that fill whole 1024-sample buffers, read in real time.
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final int buffers;
        final List<Integer> claps;
        volatile long read;
        long start;

        Mic(int buffers, Integer... claps) {
            this.buffers = buffers;
            this.claps = Arrays.asList(claps);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            if (start == 0) start = System.currentTimeMillis();
            if (read >= buffers * 2048L) return -1;
            for (int i = 0; i < size; i += 2) {
                int level = claps.contains((int) ((read + i) / 2048)) ? 20000 : 50;
                int sample = (int) ((2 * Math.random() - 1) * level);
                data[offset + i] = (byte) sample;
                data[offset + i + 1] = (byte) (sample >> 8);
            }
            read += size;
            LockSupport.parkNanos((start + read * 1000 / 44100 - System.currentTimeMillis()) * 1000000);
            return size;
        }
    }

    @Before
    public void setUp() {
        MainActivity.lastClapTime = 0;
        MainActivity.lastSoundTime = 0;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    ActivityController<MainActivity> launch(Mic mic, boolean granted) {
        ShadowAudioRecord.setSourceProvider(record -> mic);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MICROPHONE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void grant(MainActivity activity, int answer) {
        activity.onRequestPermissionsResult(200, MICROPHONE, new int[]{answer});
    }

    static void awaitDispatcher() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Audio Dispatcher")) thread.join();
        }
    }

    static List<Long> playing(MainActivity activity) {
        List<Long> beatTimes = new ArrayList<>();
        for (MRSound mrSound : activity.mrSounds) {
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
}
