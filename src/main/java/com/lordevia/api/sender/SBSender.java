package com.lordevia.api.sender;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.Arrays;

/**
 * Plays a frame as sound. The native library that SBAPISender loads turns each play into 16-bit
 * PCM, which a thread of its own writes to an AudioTrack. Listener calls come on the main thread:
 * onSBSenderStart before the first sample, onSBSenderEnd after the last one or on stop().
 */
public class SBSender {
    public static final int SAMPLE_RATE = 44100;
    // bytes written at a time, so that stop() takes effect within 10 ms of sound
    private static final int CHUNK = SAMPLE_RATE / 100 * 2;

    public interface Listener {
        void onSBSenderStart();

        void onSBSenderEnd();
    }

    private Handler mHandler;
    private Listener mListener;
    private Playback mPlayback;

    public void init(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Stops playing. A play releases its AudioTrack when it ends, before its end callback.
     */
    public void uninit() {
        stop();
    }

    public void play(String companyId, String branchId, int messageNumber, boolean loop, int interval) {
        play(companyId, branchId, messageNumber, loop, interval, null, null, null, null);
    }

    public void play(String companyId, String branchId, int messageNumber, boolean loop, int interval,
                     String validationCode, String extraNum, String extraString, String clientId) {
        start(encode(companyId, branchId, messageNumber, null, 0, validationCode, extraNum, extraString, clientId), loop, interval);
    }

    /**
     * Entries of payload are taken up to getMaxEncoderIndex(): their low eight bits when it is 255.
     */
    public void play(String companyId, String branchId, int[] payload, int length, boolean loop, int interval,
                     String validationCode) {
        start(encode(companyId, branchId, 0, payload, length, validationCode, null, null, null), loop, interval);
    }

    public void stop() {
        if (mPlayback != null) {
            mPlayback.stopped = true;
        }
    }

    /**
     * @param loop     repeat the frame until stop()
     * @param interval milliseconds from the start of one frame to the next, or to the end of the
     *                 play; silence follows a shorter frame
     */
    private void start(byte[] frame, boolean loop, int interval) {
        final Playback playback = new Playback(Arrays.copyOf(frame, Math.max(frame.length, interval * (SAMPLE_RATE / 1000) * 2)), loop);
        mPlayback = playback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSBSenderStart();
                }
                new Thread(playback).start();
            }
        });
    }

    private class Playback implements Runnable {
        private final byte[] sound;
        private final boolean loop;
        volatile boolean stopped = false;

        Playback(byte[] sound, boolean loop) {
            this.sound = sound;
            this.loop = loop;
        }

        @Override
        public void run() {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            track.play();
            do {
                for (int i = 0; i < sound.length && !stopped; i += CHUNK) {
                    track.write(sound, i, Math.min(CHUNK, sound.length - i));
                }
            } while (loop && !stopped);
            track.stop();
            track.release();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSBSenderEnd();
                    }
                }
            });
        }
    }

    /**
     * The highest value a payload entry carries.
     */
    public native int getMaxEncoderIndex();

    /**
     * The frame as 16-bit little-endian PCM at SAMPLE_RATE. Null strings are sent empty.
     */
    private native byte[] encode(String companyId, String branchId, int messageNumber, int[] payload, int length,
                                 String validationCode, String extraNum, String extraString, String clientId);
}
