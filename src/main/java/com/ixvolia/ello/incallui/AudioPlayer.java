/*
 * Plays one audio clip at a time from an http URL, a local file path or a bundled asset through a
 * single shared MediaPlayer, and relays its lifecycle to one Callback. play tears down any
 * previous player, then configures and asynchronously prepares a new one. The prepared event
 * reaches the callback as onReset, after which the caller calls start; completion releases the
 * player before calling onStart. release is the common teardown for completion and outside
 * callers, and it clears both the player and the callback.
 */
package com.ixvolia.ello.incallui;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {

    private MediaPlayer player = null;
    private Callback listener = null;
    private static AudioPlayer instance = new AudioPlayer();
    /**
     * Opened on the first asset play and kept for every later one, so a later call passing a
     * different assetFilePath still plays the first asset.
     */
    private AssetFileDescriptor assetFd = null;


    public static AudioPlayer getInstance() {
        return instance;
    }


    /**
     * Each step has its own null check, so calling this with nothing loaded does nothing. The
     * player is stopped before release only if it is currently playing.
     */
    public void release() {
        if (listener != null) {
            Log2.Logger2.debug("AudioPlayer", "releasePlayer");
            listener = null;
        }
        if (player != null) {
            if (isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }


    public void start() {
        // Does nothing before play has created a player or after release. It follows the onReset
        // callback once preparation finishes.
        if (player != null) {
            player.start();
        }
    }


    /**
     * A null path plays assetFilePath instead. Preparation is asynchronous and does not start
     * playback; the callback gets onReset, after which start() must be called.
     */
    public void play(final String path,final Callback callback,String assetFilePath) {

        // Any earlier player is discarded before the new one is made, so only one clip plays at a
        // time and the old callback is replaced without being notified.
        if (player != null) {
            if (isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        player = new MediaPlayer();
        listener = callback;

        if (player != null) {
            try {
                if (path != null) {
                    // Any path beginning with http, including https, is handed to MediaPlayer as a
                    // URL; everything else is opened as a local file.
                    if (path.startsWith("http")) {
                        Log2.Logger2.debug("AudioPlayer", "normal http path : " + path);
                        player.setDataSource(path);
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.prepareAsync();
                    } else {
                        Log2.Logger2.debug("AudioPlayer", "normal file path : " + path);

                        final File file = new File(path);
                        final FileInputStream fis = new FileInputStream(file);
                        try {
                            player.setDataSource(fis.getFD());
                            player.prepareAsync();
                        } finally {
                            // The stream is closed as soon as prepareAsync has been issued,
                            // whether or not setting the source threw.
                            fis.close();
                        }
                    }
                } else {
                    if(assetFd == null){
                        assetFd = AppContext.getContext().getAssets().openFd(assetFilePath);
                    }
                    player.reset();
                    player.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                    player.prepareAsync();
                }

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log2.Logger2.debug("AudioPlayer", "MEDIA PREAPRED");

                        if (listener != null) {
                            listener.onReset();
                        }
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log2.Logger2.debug("AudioPlayer", "MEDIA PLAYING COMPLETED");
                        // release() clears the listener, so keep it for the notification
                        final Callback finishedListener = listener;
                        release();
                        if (finishedListener != null) {
                            Log2.Logger2.debug("AudioPlayer", "onCompletion");
                            finishedListener.onStart();
                        }
                    }
                });

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                        Log2.Logger2.debug("AudioPlayer", "OnErrorListener " + arg1 + "\t " + arg2);
                        // Returning false makes MediaPlayer also invoke the completion listener
                        // after an error, so a failed clip still ends in release and onStart.
                        return false;
                    }
                });


            } catch (IllegalArgumentException e) {
                // Failures while setting the source or preparing report onStop, and the new player
                // stays assigned.
                if (listener != null)
                    listener.onStop();
                e.printStackTrace();
            } catch (SecurityException e) {
                if (listener != null)
                    listener.onStop();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                if (listener != null)
                    listener.onStop();
                e.printStackTrace();
            } catch (IOException e) {
                if (listener != null)
                    listener.onStop();
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }
}
