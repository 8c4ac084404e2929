/*
 * Feeds the video named in the launching intent through a filter pipeline shown in a preview, lets
 * the user swap filters, and records the filtered frames to a new file. Frames flow from
 * videoRecorder, the pipeline's root renderer, into currentFilter and then into encodeFilter,
 * which hands them to the video encoder while recording. Recording begins in startRecording: the
 * encoders report back through onEncoderPrepared, and the muxer starts writing once every expected
 * encoder has arrived. After stopRecording, MergeVideoTask copies the source, merges its audio
 * into the recording when it has any, saves the result and opens ResultActivity. Orientation
 * callbacks from the application set the rotation used for the encoder size and for the control
 * animations.
 */
package welvenor.filter.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import a5.AudioMerger;

import c5.VideoRecorder;

import c6.ImagePipeline;

import d5.EffectSource;

import d6.FilterGroup;

import welvenor.filter.output.ImageProcessingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.aviran.cookiebar2.CookieBar;

import project.android.imageprocessing.FastImageProcessingView;

import v4.AudioEncoder;
import v4.MediaEncoder;
import v4.MediaMuxer;
import v4.VideoEncoder;

import app.filter.FilterListController;
import app.filter.FilterSelectListener;
import app.filter.MediaStorage;
import app.filter.ScreenRotation;
import app.filter.VideoUtils;

import y4.FilterItem;
import y4.NoFilter;

public class VideoActivity extends Activity implements FilterSelectListener, MediaPlayer.OnCompletionListener, MediaEncoder.Listener {
    /**
     * Grabs a single frame near the start of the video for use as a thumbnail; any failure is
     * printed and yields null, and the retriever is released in every case.
     */
    public static Bitmap getVideoFrame(final Context context, final Uri uri) {
        Bitmap b = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context, uri);
                // The time is in microseconds, so 1000 asks for the sync frame closest to 1 ms.
                b = mediaMetadataRetriever.getFrameAtTime(1000,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }

    /**
     * Snaps the raw sensor angle to a right angle and stores it as rotation; the sum with the
     * display rotation is compared with the last one, so controls only animate when it changes.
     */
    private CameraApplication.OrientationCallback rotationListener = new CameraApplication.OrientationCallback() {
        @Override
        public void onOrientation(int rotation) {
            // ORIENTATION_UNKNOWN is reported when the device lies flat; returning keeps the
            // previous rotation.
            if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
            int orientation = roundToRightAngle(rotation);
            VideoActivity.this.rotation = orientation;
            final int displayRotation = orientation + ScreenRotation.getDisplayRotation(VideoActivity.this);
            if (VideoActivity.this.displayRotation != displayRotation) {
                VideoActivity.this.displayRotation = displayRotation;
                rotateControls(VideoActivity.this.displayRotation);
            }
        }
    };
    /**
     * Null until a load succeeds and reset to null on failure; onBackPressed only shows a non-null
     * ad.
     */
    InterstitialAd interstitialAd;
    /**
     * The middle link between videoRecorder and encodeFilter, replaced in onFilterSelected.
     */
    private FilterGroup currentFilter = null;
    private ImagePipeline pipeline;
    private VideoRecorder videoRecorder;
    private MediaMuxer muxer;
    private EffectSource encodeFilter;
    VideoEncoder videoEncoder;
    AudioEncoder audioEncoder;
    String processedPath;
    Uri videoUri;
    String videoPath;
    Uri resultUri;
    String filterTitle = null;
    boolean recording = false;
    boolean playSounds = true;
    ImageView videoButton, shareButton, settingsIcon;
    LinearLayout menuContainer;
    LinearLayout settingsContainer;
    FilterItem filterManager;
    int orientation;
    private
    int rotation = -1;
    private int displayRotation = 0;
    HorizontalScrollView container;
    boolean settingsOpen = false;
    MediaPlayer mp;
    /**
     * Hold the displayed size once applyVideoAspect has run, with width and height swapped for
     * rotated videos.
     */
    float videoWidth = 1, videoHeight = 1;
    /**
     * Decides whether an AudioEncoder is created and whether onEncoderPrepared waits for one.
     */
    boolean hasAudio = true;
    private ImageProcessingView preview;

    /**
     * The metadata key reads "yes" only when an audio track exists; null or any other value gives
     * false. An unreadable path throws from setDataSource to the caller.
     */
    private boolean hasAudioTrack(String audioFile) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(audioFile);
        String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        retriever.release();
        if (hasAudio != null && hasAudio.equals("yes")) {
            return true;
        }
        return false;
    }

    /**
     * Loading is asynchronous; the callback stores the ad when it arrives.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_id),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        VideoActivity.this.interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        setInterstitial(loadedAd);
                    }

                    public void setInterstitial(InterstitialAd interstitialAd) {
                        VideoActivity.this.interstitialAd = interstitialAd;
                    }
                });
    }

    /**
     * Adding 45 before integer division rounds to the nearest multiple of 90: 44 gives 89/90=0, 46
     * gives 91/90*90=90, and 350 gives 395/90*90=360, which % 360 turns into 0.
     */
    public static int roundToRightAngle(int angle) {
        angle = (angle + 45) / 90 * 90;
        return angle % 360;
    }

    /**
     * Share and settings icons turn by the argument, while the video button uses the
     * displayRotation field, which the listener sets to the same value just before. 270 is applied
     * to the menu as the equivalent -90, and any unmatched value is treated as normal orientation.
     */
    private void rotateControls(int rotation) {
        shareButton.animate().rotation(rotation);
        settingsIcon.animate().rotation(rotation);
        videoButton.animate().rotation(displayRotation);
        final int cameraRotation;
        if (rotation == 90) {
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
            cameraRotation = 90;
        }
        else if (rotation == 270) {
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
            cameraRotation = -90;
        }
        else if (rotation == 180) {
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
            cameraRotation = 180;
        }
        else {
            orientation = ExifInterface.ORIENTATION_NORMAL;
            cameraRotation = 0;
        }
        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            View view = menuContainer.getChildAt(i);
            view.animate().rotation(cameraRotation);
        }
    }

    @Override
    public void onEncoderStopped(MediaEncoder encoder) {
        Log.e("Stopped", encoder.getClass().getName());
    }

    /**
     * stopRecording changes views, so runOnUiThread posts it to the UI thread.
     */
    @Override
    public void onRecordingFinished(final MediaEncoder encoder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRecording();
            }
        });
    }

    /**
     * Each encoder reports itself once prepared. Example with audio: if the video encoder comes
     * first, audioEncoder is still null, so nothing starts; when the audio encoder arrives, both
     * are set and writing begins. startRecording nulls both beforehand, so encoders from an
     * earlier recording never count.
     */
    @Override
    public void onEncoderPrepared(MediaEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            videoEncoder = (VideoEncoder) encoder;
            videoEncoder.setRotation(rotation);
            // The video encoder takes the rotation current at this moment and is attached to the
            // preview before frames are fed to it.
            preview.attachEncoder(videoEncoder, -1);
        }
        else {
            audioEncoder = (AudioEncoder) encoder;
        }
        boolean isReady = hasAudio ? (videoEncoder != null && audioEncoder != null) : (videoEncoder != null);
        if (isReady) {
            muxer.startWriting();
            encodeFilter.startRecording(videoEncoder);
        }
    }

    /**
     * Rendering is paused while the chain is rewired: the old filter is detached on both sides and
     * handed to the pipeline for destruction, then the new one is linked recorder to filter to
     * encodeFilter before rendering resumes and one frame is requested.
     */
    @Override
    public void onFilterSelected(FilterItem item) {
        filterManager = item;
        pipeline.pauseRendering();
        videoRecorder.removeTarget(currentFilter);
        currentFilter.removeTarget(encodeFilter);
        pipeline.addFilterToDestroy(currentFilter);
        currentFilter = filterManager.createFilter(this);
        filterTitle = item.getName();

        currentFilter.addTarget(encodeFilter);
        videoRecorder.addTarget(currentFilter);
        pipeline.startRendering();
        preview.requestRender();
    }

    /**
     * Explicit render requests are skipped while recording.
     */
    public void refreshPreview() {
        if (!recording) {
            preview.requestRender();
        }
    }

    /**
     * Reads rotation, width and height from the file and sizes the preview to the full screen
     * width at the video's aspect ratio. Example: a 1920x1080 file tagged 90 becomes 1080 wide and
     * 1920 high; on a 1080 px wide screen the preview is 1080x1920. If the source cannot be
     * opened, the layout is left unchanged.
     */
    public void applyVideoAspect(Uri uri) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(this, uri);

        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String h = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String w = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("Rotation", rotation);
        // A 90 or 270 rotation means the stored frame is sideways, so width and height swap.
        if(rotation.equals("90")||rotation.equals("270")){
            videoWidth = Integer.parseInt(h);
            videoHeight = Integer.parseInt(w);
        }else{
            videoHeight = Integer.parseInt(h);
            videoWidth = Integer.parseInt(w);
        }
        //set preview size
        Display display = ((WindowManager) preview
                .getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        float deviceWidth = size.x;

        ViewGroup.LayoutParams ps = preview.getLayoutParams();
        ps.width = (int) deviceWidth;
        ps.height = (int) (videoHeight*deviceWidth / videoWidth);
        preview.setLayoutParams(ps);
    }

    /**
     * The encoders are not kept here; they arrive through onEncoderPrepared, which starts the
     * muxer writing.
     */
    public void startRecording() {
        recording = true;
        videoEncoder = null;
        audioEncoder = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hd = sharedPreferences.getBoolean("hd_video", false);
        try {
            muxer = new MediaMuxer(videoPath);
            menuContainer.setVisibility(View.INVISIBLE);

            // Upright or upside-down keeps the recorder's width and height; 90, 270 or the initial
            // -1 swaps them.
            if (rotation == 0 || rotation == 180) {

                new VideoEncoder(muxer,
                        this, videoRecorder.getWidth(), videoRecorder.getHeight(),
                        this);
            }

            else {

                new VideoEncoder(muxer,
                        this, videoRecorder.getHeight(), videoRecorder.getWidth(),
                        this);

            }
            if (hasAudio) {
                new AudioEncoder(muxer, this);
            }
            muxer.start();

        }
        catch (IOException e) {
            // On failure the flag, muxer, button icon and menu go back to the idle state.
            recording = false;
            muxer = null;
            videoButton.setImageResource(R.drawable.video);
            menuContainer.setVisibility(View.VISIBLE);
            CookieBar.build(this).setTitle("ERROR starting the recording").setMessage(e.getMessage()).show();
        }
    }

    /**
     * Stops feeding frames first, then the muxer, and waits for the file to finish. Only a file
     * with a readable positive duration goes on to MergeVideoTask; one whose duration cannot be
     * read is deleted.
     */
    public void stopRecording() {
        recording = false;
        Log.e("asking", "stopRecording");
        encodeFilter.stopRecording();
        videoRecorder.stop();
        // Nothing is left to stop once the muxer is gone.
        if (muxer == null) {
            return;
        }
        muxer.stop();
        // Polls in 100 ms steps and blocks the calling thread until the muxer stops running.
        while (muxer.isRunning()) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        muxer = null;
        videoButton.setImageResource(R.drawable.video);
        menuContainer.setVisibility(View.VISIBLE);
        // Stays 0 when reading the duration fails, so no merge starts.
        int millSecond = 0;
        try {
            Log.e("MediaMetadataRetriever", "");
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);

            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            millSecond = Integer.parseInt(durationStr);
        } catch (Exception e) {
            CookieBar.build(VideoActivity.this).setTitle("error").setMessage(e.getMessage()).show();
            new File(videoPath).delete();
        }
        if (millSecond > 0) {
            new MergeVideoTask(this).execute();
        }

    }

    /**
     * The adjustments button toggles between the filter list and the current filter's settings,
     * rebuilding the settings views each time they open. The video button resets and prepares the
     * recorder on every press, including the press that stops recording.
     */
    public void buttonClicked(View v) {
        int id = v.getId();
        if (id == R.id.adjustments) {
            if (settingsOpen) {
                settingsContainer.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                settingsOpen = false;
            }
            else {
                if (settingsContainer.getChildCount() > 0) {
                    settingsContainer.removeAllViews();
                }
                filterManager.showSettings(settingsContainer, this);
                container.setVisibility(View.GONE);
                settingsContainer.setVisibility(View.VISIBLE);
                settingsOpen = true;
            }
        }
        else if (id == R.id.video) {
            videoRecorder.reset();
            videoRecorder.prepare(this);
            if (!recording) {
                recording = true;
                if (playSounds) {
                    mp = MediaPlayer.create(this, R.raw.open);
                    mp.start();
                    mp.setOnCompletionListener(CameraActivity.releaseWhenDone);
                }
                ((ImageView) v).setImageResource(R.drawable.rec);
                // Each recording gets a new output path.
                videoPath = MediaStorage.videoPath(this);

                // Blocks the UI thread in 100 ms steps until the recorder is ready.
                while (!videoRecorder.isReady()) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startRecording();
                // startRecording clears recording when the muxer cannot be created, so this
                // message only appears on success.
                if (recording) CookieBar.build(this).setTitle("recording").setMessage("press again to stop").show();
            }
            else {
                stopRecording();
            }
        }
    }

    /**
     * Back first closes the settings panel; while recording it is refused. Otherwise the recorder
     * is released and the ad, if loaded, is shown before finishing.
     */
    @Override
    public void onBackPressed() {
        if (settingsOpen) {
            settingsContainer.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            settingsOpen = false;
        }
        else {
            if (!recording) {
                videoRecorder.release();

                if (interstitialAd != null)
                    interstitialAd.show(VideoActivity.this);
                super.onBackPressed();
            }
            else {
                CookieBar.build(this).setTitle("stop recording first").show();
            }
        }
    }

    /**
     * Stops recording when a MediaPlayer that has this activity as its completion listener
     * finishes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopRecording();
    }

    /**
     * Setup order matters: views and pipeline come first, a frame from the video feeds the filter
     * list, then the recorder to NoFilter to encodeFilter chain is built and rendering starts. The
     * aspect is only applied once the recorder reports the video as loaded; otherwise the activity
     * closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((CameraApplication) getApplication()).addOrientationListener(rotationListener);
        setContentView(R.layout.movie_layout);

        loadInterstitialAd();

        menuContainer = (LinearLayout) findViewById(R.id.effects_menu);
        settingsContainer = (LinearLayout) findViewById(R.id.effect_settings);
        container = (HorizontalScrollView) findViewById(R.id.effects_scroll);
        preview = (ImageProcessingView) findViewById(R.id.preview);
        FastImageProcessingView view = (FastImageProcessingView)findViewById(R.id.menu);
        // The view handed to the filter list controller is kept fully transparent.
        view.setAlpha(0);
        videoButton = (ImageView) findViewById(R.id.video);
        shareButton = (ImageView) findViewById(R.id.share);
        settingsIcon = (ImageView) findViewById(R.id.adjustments);
        pipeline = new ImagePipeline();
        preview.setPipeline(pipeline);
        videoUri = getIntent().getParcelableExtra("uri");

        processedPath = VideoUtils.copyToCache(videoUri, this);

        Bitmap bitmap = getVideoFrame(this, videoUri);
        FilterListController controller = new FilterListController(this, true, bitmap, view);
        controller.start(menuContainer);
        videoRecorder = new VideoRecorder(preview, this, videoUri);
        encodeFilter = new EffectSource(pipeline);
        filterManager = new NoFilter(this);
        currentFilter = filterManager.getFilter();
        currentFilter.addTarget(encodeFilter);
        videoRecorder.addTarget(currentFilter);
        pipeline.addRootRenderer(videoRecorder);

        pipeline.startRendering();
        if (videoRecorder.isLoaded()) {
            applyVideoAspect(videoUri);
            videoRecorder.reset();
        }
        else {
            CookieBar.build(this).setTitle("Problem").setMessage("could not load video").show();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reread on each resume so a changed sound preference takes effect on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        playSounds = PreferenceManager.getDefaultSharedPreferences(this).getBoolean
                ("play_sounds", true);
    }

    /**
     * Runs after a recording stops: it copies the source video to a temporary file, merges that
     * file's audio with the recording when there is any, and reports the outcome on the UI thread.
     */
    public class MergeVideoTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;
        private Context context;
        String mergedPath;

        public MergeVideoTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Merging audio and video");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                String sourceCopy = MediaStorage.videoPath(VideoActivity.this);


                // try-with-resources closes both streams; the loop copies 1024-byte chunks until
                // read returns -1 at the end.
                try (InputStream in = getContentResolver().openInputStream(videoUri);
                     OutputStream out = new FileOutputStream(sourceCopy)) {

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                catch (IOException e) {
                    return false;
                }

                // mergedPath is either a new merged file or the recording itself when the source
                // has no audio.
                if (hasAudioTrack(sourceCopy)) {
                    mergedPath = MediaStorage.videoPath(VideoActivity.this);
                    AudioMerger.mergeAudio(sourceCopy, videoPath, mergedPath);
                }
                else {
                    mergedPath = videoPath;
                }
                // The temporary copy is removed once the merge is done.
                new File(sourceCopy).delete();
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * The thumbnail is taken from the recording before it may be deleted. If doInBackground
         * failed before mergedPath was set, mergedPath is null, so the recording is deleted as
         * well.
         */
        protected void showMergeResult(Boolean success) {
            progressDialog.dismiss();
            Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            // the recording itself is the result when no audio was merged in
            if (!videoPath.equals(mergedPath)) {
                new File(videoPath).delete();
            }
            if (success) {
                try {
                    // The saved file's Uri and the thumbnail are passed to ResultActivity.
                    resultUri = MediaStorage.saveVideo(mergedPath, VideoActivity.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(VideoActivity.this, "There was an ERROR", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (VideoActivity.this.playSounds) {
                    mp = MediaPlayer.create(VideoActivity.this, R.raw.success);
                    mp.start();
                    mp.setOnCompletionListener(CameraActivity.releaseWhenDone);
                }

                Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                intent.putExtra("path", resultUri);
                intent.putExtra("thumb", bmThumbnail);
                startActivity(intent);
            }
            else {
                Toast.makeText(VideoActivity.this, "There was an ERROR", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            showMergeResult(success);
        }
    }
}
