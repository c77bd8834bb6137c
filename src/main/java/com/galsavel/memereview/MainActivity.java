/*
 * Listens to the microphone for claps and plays the clip whose beat interval is closest to the gap
 * between two claps. onCreate loads the clips, then either starts detection at once or asks for
 * microphone permission; onRequestPermissionsResult starts detection when permission is granted. A
 * TarsosDSP dispatcher runs on its own thread and calls the onset handler. The handler pairs claps
 * through the static timestamps, moves the clap emoji on the UI thread and calls playSound. The
 * listen flag, set by the resume and pause callbacks, gates the handler without stopping the
 * microphone.
 */
package com.galsavel.memereview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.onsets.OnsetHandler;
import be.tarsos.dsp.onsets.PercussionOnsetDetector;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Clap gaps count only when strictly between these bounds, in milliseconds.
     */
    public static final long minClapDuration = 300;
    public static final long maxClapDuration = 900;

    public static long lastClapTime;
    /**
     * Time the last clip started, so onsets from the clip's own playback can be ignored for a
     * while.
     */
    public static long lastSoundTime;

    public static Context context;


    ArrayList<MRSound> mrSounds = new ArrayList<>();

    ImageView clapEmoji;

    AudioDispatcher dispatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before initiateSounds, because addSound creates players with this context.
        context = this;

        clapEmoji = findViewById(R.id.clapEmoji);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        initiateSounds();

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){ getPermission(); }
        else { startClapDetector(); }

    }

    private void initiateSounds() {
        addSound(R.raw.mr500ms, 500);
        addSound(R.raw.mr550ms, 550);
        addSound(R.raw.mr600ms, 600);
        addSound(R.raw.mr650ms, 650);
        addSound(R.raw.mr660ms, 660);
        addSound(R.raw.mr700ms, 700);
        addSound(R.raw.mr800ms, 800);
    }

    private void addSound(int rawResId,int beatTime) {
        // Order of insertion only matters for ties in getClosestMRSound, where the earlier clip
        // wins.
        mrSounds.add(new MRSound(MediaPlayer.create(context,rawResId),beatTime));
    }

    public static boolean listen;
    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("Stopping mic");
        listen = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Starting mic");
        listen = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher thread and frees every player, since none are released elsewhere.
        if (dispatcher != null) dispatcher.stop();
        for (MRSound mrSound : mrSounds) mrSound.getSound().release();
    }

    private void startClapDetector() {
        listen = true;

        // 22050 Hz mono input in 1024-sample buffers with no overlap; the detector below must use
        // the same rate and size.
        dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024, 0);

        PercussionOnsetDetector percussionDetector = new PercussionOnsetDetector(22050, 1024,
                new OnsetHandler() {
                    @Override
                    public void handleOnset(double time, double salience) {
                        System.out.println(listen);
                        if (listen) {
                                // Skips onsets within 600 ms of a played clip, so speaker output
                                // picked up by the microphone is not taken as a clap.
                                if (System.currentTimeMillis() - lastSoundTime > 600) {
                                    System.out.println("Clap");
                                    runOnUiThread(() -> moveClapEmoji());

                                    long currentTimeMillis = System.currentTimeMillis();
                                    System.out.println(currentTimeMillis - lastClapTime);
                                    long timeBetweenClaps = currentTimeMillis - lastClapTime;

                                    // Example: claps at t=1000 and t=1650 give a 650 ms gap, so
                                    // the 650 ms clip plays. Resetting to 0 makes the next gap
                                    // huge, so that clap starts a new pair. A 1200 ms gap instead
                                    // makes the current clap the first of a new pair.
                                    if (timeBetweenClaps > minClapDuration && timeBetweenClaps < maxClapDuration) {
                                        playSound(timeBetweenClaps);
                                        lastSoundTime = System.currentTimeMillis();
                                        lastClapTime = 0;
                                    } else {
                                        lastClapTime = currentTimeMillis;
                                    }
                                }
                            }
                    }
                }, 50, 8);
        dispatcher.addAudioProcessor(percussionDetector);
        new Thread(dispatcher,"Audio Dispatcher").start();


    }

    private void moveClapEmoji() {
        ConstraintLayout layout = (ConstraintLayout)clapEmoji.getParent();
        // Keeps the emoji's top-left corner between 10% and 90% of the parent's size; for a width
        // of 1000 px, x lands in [100, 900).
        clapEmoji.setX((float)((0.8*Math.random()+0.1)*layout.getWidth()));
        clapEmoji.setY((float)((0.8*Math.random()+0.1)*layout.getHeight()));
    }

    public void playSound(long deltaTime) {

        MediaPlayer mp = getClosestMRSound(deltaTime);
        try {

            // A playing clip is stopped and prepared again, then started from the beginning; the
            // repeated lookup returns the same player for the same gap.
            if (mp.isPlaying()) {

                mp.stop();
                // A stopped player must be prepared again before it can restart
                mp.prepare();

                mp = getClosestMRSound(deltaTime);

            }
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear nearest-beat search; needs at least one clip. Example: a 625 ms gap is 25 ms from
     * both 600 and 650, and the strict comparison keeps 600.
     */
    public MediaPlayer getClosestMRSound(long deltaTime) {

        int closestIndex = 0;
        long closestDeltaTime = mrSounds.get(0).getDeltaTime(deltaTime);

        // Loop and find closest index
        for(int i = 1; i < mrSounds.size(); i++) {
            long tmpDeltaTime = mrSounds.get(i).getDeltaTime(deltaTime);
            if (tmpDeltaTime < closestDeltaTime) {
                closestDeltaTime = tmpDeltaTime;
                closestIndex = i;
            }
        }

        return mrSounds.get(closestIndex).getSound();

    }

    // Permission stuff
    final int REQUEST_MICROPHONE = 200;

    private void getPermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, permissions, REQUEST_MICROPHONE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MICROPHONE: {
                // An empty result or a denial leaves detection unstarted, and permission is not
                // requested again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startClapDetector();
                }
                return;
            }
        }
    }
}
