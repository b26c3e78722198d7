/*
 * Stand-in for the phone's media player, which these machines lack: Robolectric's player knows no
 * media info for the app's raw sounds, so its create(context, resid) answered with null.
 * create(context, resid) here first registers the raw sound's media info, its duration read from
 * the sound file's WAVE header, then lets Robolectric's create prepare it, so that create, start
 * and release behave as on a phone (the sound itself is not played).
 */
package com.tordefen.standin;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@Implements(MediaPlayer.class)
public class ShadowStandInMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    protected static MediaPlayer create(Context context, int resid) {
        try (InputStream sound = context.getResources().openRawResource(resid)) {
            // the source that Robolectric's create sets
            DataSource source = DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resid);
            addMediaInfo(source, new MediaInfo(durationMillis(new DataInputStream(sound)), 0));
        } catch (IOException e) {
            return null;
        }
        return ShadowMediaPlayer.create(context, resid);
    }

    /** A WAVE sound's length: its data chunk's size over the bytes per second of its format chunk. */
    private static int durationMillis(DataInputStream wave) throws IOException {
        wave.skipBytes(12); // "RIFF", the size, "WAVE"
        long bytesPerSecond = 0;
        byte[] id = new byte[4];
        while (true) {
            wave.readFully(id);
            int size = Integer.reverseBytes(wave.readInt());
            String chunk = new String(id, StandardCharsets.US_ASCII);
            if (chunk.equals("data")) return (int) ((size & 0xFFFFFFFFL) * 1000 / bytesPerSecond);
            if (chunk.equals("fmt ")) {
                wave.skipBytes(8); // format, channels, sample rate
                bytesPerSecond = Integer.reverseBytes(wave.readInt()) & 0xFFFFFFFFL;
                wave.skipBytes(size - 12);
            } else {
                wave.skipBytes(size + (size & 1));
            }
        }
    }
}
