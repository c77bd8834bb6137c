/* Replacement for TarsosDSP's Android input: the microphone through AudioRecord into its core. */
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;

public class AudioDispatcherFactory {

    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int bufferSize, int overlap) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A buffer size that is too small is raised to the device minimum here, unlike TarsosDSP,
        // which throws IllegalArgumentException when bufferSize is below that minimum in samples.
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, bufferSize * 2));
        final TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        record.startRecording();

        TarsosDSPAudioInputStream stream = new TarsosDSPAudioInputStream() {
            @Override
            public long skip(long bytes) {
                return Math.max(0, read(new byte[(int) bytes], 0, (int) bytes));
            }

            // A negative answer of AudioRecord is an error: the stream ends there.
            @Override
            public int read(byte[] b, int off, int len) {
                int read = record.read(b, off, len);
                return read < 0 ? -1 : read;
            }

            @Override
            public void close() {
                record.stop();
                record.release();
            }

            @Override
            public TarsosDSPAudioFormat getFormat() {
                return format;
            }

            @Override
            public long getFrameLength() {
                return -1;
            }
        };
        return new AudioDispatcher(stream, bufferSize, overlap);
    }
}
