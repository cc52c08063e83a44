/*
 * Wraps a native voice-decoding library that the static initializer loads, exposing its entry
 * points as native methods. Decoded results come back through the private onRecognized method,
 * named in the class's own comment as a proxy from the native decoder. It turns the message and
 * validation token bytes into Strings, logs the message, and hands everything to the Callback
 * given to the constructor.
 */
package com.lordevia.core;

import android.content.Context;

import com.lordevia.wrapper.SBLogHelper;

/** Used to decode voice frames. */
public class VoiceDecoder {

    /** Called when voice frames are successfully decoded. */
    public interface Callback {
        public void onVoiceDecoderResult(int userId, int messageNum, int bandId, String message, String validationToken);
    }

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;

    public native void initVR(Context context, String model, String pool);
    public native void initVR(Context context, String model, String pool, int quality);
    public native void setValidBandVR(int fromBand);
    public native void startVR(int decType, int decBand);
    public native void decodeSB(byte[] data, int reqBandId);
    public native void stopVR();
    public native void uninitVR();
    public native int getMaxEncoderIndex();
    public native boolean isWithinRadius(float lat, float lng, float ap_lat,
                                         float ap_lng, float radius);
    public native float distanceFromAP(float lat, float lng);

    private Callback mCallback;
    /**
     * Set to 0 by the constructor; no Java method in this class reads or writes it afterwards.
     */
    private long mNativeDecoder;

    public VoiceDecoder(Callback callback) {
        mCallback = callback;
        mNativeDecoder = 0;
    }

    /** Not public API! */
    @SuppressWarnings("unused")
    private void onRecognized(int userId, int messageNum, int bandId, byte[] message, byte[] validationToken) {
        //proxy from native_decoder
        if (null != mCallback) {
            // Both byte arrays become Strings in the platform default charset, which is UTF-8 on
            // Android. When the callback is null, nothing is converted or logged and the result is
            // dropped.
            String messageStr = new String(message);
            SBLogHelper.d("sbapi","Message: "+messageStr);
            mCallback.onVoiceDecoderResult(userId, messageNum, bandId, messageStr, new String(validationToken));
        }
    }

    static {
        // The same library as SBAPISender's, so that a receiver can decode without the sender.
        System.loadLibrary("AVsonicboom");
    }

    public static final int VOICE_DECODER_START = -1;
    public static final int VOICE_DECODER_END = -2;
}
