/*
 * Pairs a media player with the beat interval its clip matches, in milliseconds.
 */
package com.galsavel.memereview;

import android.media.MediaPlayer;

public class MRSound {

    MediaPlayer sound;
    long beatTime;

    public MRSound(MediaPlayer sound,int beatTime) {
        this.sound = sound;
        this.beatTime = beatTime;
    }

    public MediaPlayer getSound() {
        return sound;
    }

    /**
     * Returns the distance between a clap gap and this clip's beat, used to pick the nearest clip.
     */
    public long getDeltaTime(long deltaTime) {
        return Math.abs(deltaTime - beatTime);
    }


}
