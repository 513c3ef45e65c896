/*
 * Builds a mono 16-bit PCM AudioTrack in static mode, marked as a sonification sound, using the
 * builder API. It has one shared instance and keeps no state.
 */
package com.pritavo.app.ui;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

final class AudioTrackModern {

    public static final AudioTrackModern INSTANCE = new AudioTrackModern();

    private AudioTrackModern() {}

    /**
     * In static mode the whole sound must fit in bufferSize bytes. At 2 bytes per mono sample,
     * half a second at 44100 Hz needs 22050 samples, which is 44100 bytes.
     */
    public final AudioTrack create(int sampleRate, int bufferSize) {
        return new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
    }
}
