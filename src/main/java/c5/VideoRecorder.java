/*
 * Plays a picked video and feeds the graph with its frames. The constructor loads a still of the
 * first frame and gives the player its source. prepare starts playback and a main-thread tick that
 * every 40 ms fetches the frame at the player's position from the MediaMetadataRetriever and
 * requests a render. stop and reset cancel the tick, and reset also rewinds the player so prepare
 * can run again. release frees both media objects.
 */
package c5;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import g6.BaseImageSource;

import welvenor.filter.output.ImageProcessingView;

/**
 * A picked video as the root of a graph: a MediaPlayer plays it, and while it plays the frame at
 * the playback position is read and rendered at each tick.
 */
public class VideoRecorder extends BaseImageSource {
    private static final int TICK_MS = 40;
    private final ImageProcessingView preview;
    private final Context context;
    private final Uri uri;
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded = false;
    /**
     * Set only after playback starts; the tick reschedules itself only while this holds and the
     * player is playing.
     */
    private volatile boolean ready = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (ready && player.isPlaying()) {
                // Converts milliseconds to microseconds, so a position of 1200 ms asks for the
                // frame at 1,200,000 µs.
                showFrameAt(player.getCurrentPosition() * 1000L);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public VideoRecorder(ImageProcessingView preview, Context context, Uri uri) {
        this.preview = preview;
        this.context = context;
        this.uri = uri;
        try {
            retriever.setDataSource(context, uri);
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            player.setDataSource(context, uri);
            // Stays false when any step above throws, though the first frame may already be set.
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Back to the start, with the first frame shown.
     */
    public void reset() {
        ready = false;
        handler.removeCallbacks(tick);
        // After reset the player is idle and needs its data source again before prepare.
        player.reset();
        try {
            player.setDataSource(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showFrameAt(0);
    }

    /**
     * Prepares the player at once and plays; the listener hears of the end.
     */
    public void prepare(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
        try {
            // A synchronous prepare blocks the calling thread until the video can play.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        player.start();
        ready = true;
        handler.post(tick);
    }

    public void stop() {
        ready = false;
        handler.removeCallbacks(tick);
        if (player.isPlaying()) {
            player.stop();
        }
    }

    public void release() {
        stop();
        player.release();
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFrameAt(long timeUs) {
        Bitmap next = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        // When the retriever returns null, the previous frame stays on screen.
        if (next != null) {
            frame = next;
        }
        preview.requestRender();
    }
}
