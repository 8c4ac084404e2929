/*
 * Runs a live camera screen: frames flow from the camera through the active filter into two
 * outputs, effectSource for video and effectListener for still photos, while the pipeline renders
 * into the preview view. onCreate builds this chain, and onFilterSelected swaps the middle filter
 * while rendering is paused. Recording is driven by callbacks: startRecording creates a muxer and
 * encoders, each encoder reports back through onEncoderPrepared, and writing starts only once
 * every needed encoder has arrived. stopRecording ends it, saves the video and opens
 * ResultActivity. Orientation readings from the application rotate the on-screen controls and set
 * the EXIF orientation.
 */
package welvenor.filter.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import c5.CameraController;

import c6.ImagePipeline;

import d5.EffectListener;
import d5.EffectSource;

import d6.FilterGroup;

import g6.CameraView;
import g6.CameraViewImpl;

import welvenor.filter.output.ImageProcessingView;

import i1.WindowUtil;

import a5.BitmapLoader;

import java.io.IOException;

import project.android.imageprocessing.FastImageProcessingView;

import v4.AudioEncoder;
import v4.MediaEncoder;
import v4.MediaMuxer;
import v4.VideoEncoder;

import app.filter.FilterListController;
import app.filter.FilterSelectListener;
import app.filter.MediaStorage;
import app.filter.RateAppHelper;
import app.filter.ScreenRotation;

import y4.FilterItem;
import y4.NoFilter;

public class CameraActivity extends Activity implements FilterSelectListener, MediaEncoder.Listener, CameraController.SizeListener {
    /**
     * Holds the most recently created sound player; each sound creates its own player and replaces
     * this reference.
     */
    MediaPlayer mediaPlayer;

    /**
     * Each sound's player is released once its sound has played.
     */
    static final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    /**
     * The pipeline renders into preview; effectSource takes filtered frames and is handed the
     * video encoder when writing starts.
     */
    private ImagePipeline pipeline;
    private ImageProcessingView preview;
    private EffectSource effectSource;

    private CameraView camera;
    /**
     * The selected filter item, which creates the filter and fills the settings panel; it starts
     * as NoFilter.
     */
    FilterItem adjustmentsManager;
    private boolean frontFacing = false;
    /**
     * The filter sitting between the camera and both outputs; it stays null when the camera could
     * not be opened.
     */
    private FilterGroup activeFilter = null;
    String effectName = null;
    private MediaMuxer outputFile;

    ImageView snapButton;
    ImageView turnButton;
    ImageView videoButton;

    AudioEncoder audioRecorder;
    VideoEncoder videoRecorder;
    /**
     * deviceRotation is the physical orientation rounded to 0, 90, 180 or 270; uiRotation adds the
     * display rotation to it, and exifOrientation is derived from uiRotation in rotateViews.
     */
    private int deviceRotation = 0;
    private int uiRotation = 0;
    int exifOrientation;

    String recordingPath;
    /**
     * Set true before startRecording runs and reset to false when it fails, so callers can check
     * it afterwards.
     */
    boolean recording = false;

    boolean soundEnabled = true;
    boolean settingsVisible = false;
    /**
     * Decides whether an audio encoder is created and whether onEncoderPrepared waits for one.
     */
    boolean recordAudio = true;
    boolean firstLaunch = true;

    Uri savedImageUri;


    /**
     * effectListener takes still pictures from the filtered frames; effectSettingsLayout and
     * effectsScroll are shown one at a time.
     */
    EffectListener effectListener;
    LinearLayout effectsMenu;
    LinearLayout effectSettingsLayout;
    HorizontalScrollView effectsScroll;

    /**
     * Registered with the application in onCreate and called on every orientation reading.
     */
    private CameraApplication.OrientationCallback orientationCallback = new CameraApplication.OrientationCallback() {
        @Override
        public void onOrientation(int orientation) {
            // An unknown orientation, for example with the device lying flat, keeps the last
            // rotation.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
            deviceRotation = roundOrientation(orientation);
            int degree = deviceRotation + ScreenRotation.getDisplayRotation(CameraActivity.this);
            // Views are only re-animated when the combined rotation actually changes.
            if (uiRotation != degree) {
                uiRotation = degree;
                rotateViews(uiRotation);
            }
        }
    };

    /**
     * Width of the display in pixels.
     */
    private float getScreenWidth() {
        // Reads the display through the preview's context, so preview must already have been
        // looked up.
        Display display = ((WindowManager) preview.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size.x;
    }

    /**
     * Rounds the orientation to the nearest multiple of 90 degrees, in the range 0 to 270.
     */
    public static int roundOrientation(int orientation) {
        // Adding 45 before the integer division rounds to the nearest quarter: 44 gives 0, 46
        // gives 90, and 316 gives 360, which the modulo turns back into 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }

    /**
     * Applies the last reading the application stored, so the controls start rotated before any
     * new callback arrives; -1 means no reading has been stored yet.
     */
    private void updateRotation() {
        int orientation = ((CameraApplication) getApplication()).getOrientation();
        if (orientation == -1) return;

        deviceRotation = roundOrientation(orientation);
        int degree = deviceRotation + ScreenRotation.getDisplayRotation(this);
        if (uiRotation != degree) {
            uiRotation = degree;
            rotateViews(uiRotation);
        }
    }

    /**
     * Maps the combined rotation to a view angle and an EXIF tag; a sum matching none of 90, 180
     * or 270, such as 360, takes the else branch.
     */
    private void rotateViews(int uiRotation) {
        int degrees = 0;
        if (uiRotation == 90) {
            degrees = 90;
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (uiRotation == 180) {
            degrees = 180;
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (uiRotation == 270) {
            // 270 is expressed as -90, so the views animate to 90 degrees, a quarter turn, rather
            // than to -270.
            degrees = -90;
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
        } else {
            degrees = 0;
            exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // Each control is turned against the rotation, including every item in the filter menu.
        snapButton.animate().rotation(-degrees);
        turnButton.animate().rotation(-degrees);
        videoButton.animate().rotation(-degrees);
        for (int i = 0; i < effectsMenu.getChildCount(); i++) {
            View v = effectsMenu.getChildAt(i);
            v.animate().rotation(-degrees);
        }
    }

    @Override
    public void onPreviewSizeChanged(final float width, final float height) {

        // dynamically set the height of the image preview:
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Display display = ((WindowManager) preview.getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                Point size = new Point();

                display.getSize(size);

                float previewWidth = (float) size.x;
                float previewHeight = (previewWidth * width) / height;
                ViewGroup.LayoutParams params = preview.getLayoutParams();

                params.width = (int) previewWidth;
                params.height = (int) previewHeight;
                preview.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onEncoderStopped(MediaEncoder source) {
        // Only logs the encoder class; the recording is ended through onRecordingFinished.
        Log.e("Stopped", source.getClass().getName());
    }

    @Override
    public void onRecordingFinished(MediaEncoder source) {
        // stopRecording changes views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRecording();
            }
        });
    }

    @Override
    public void onEncoderPrepared(final MediaEncoder source) {

        if (source instanceof VideoEncoder) {
            videoRecorder = (VideoEncoder) source;
            videoRecorder.setRotation(deviceRotation);
            preview.attachEncoder(videoRecorder, -1);
        } else {
            audioRecorder = (AudioEncoder) source;
        }
        // With audio on, a video encoder arriving first finds audioRecorder still null and waits;
        // the later audio callback then finds both set and starts writing. startRecording clears
        // both references so encoders from an earlier recording never count.
        boolean ready = recordAudio ? videoRecorder != null && audioRecorder != null : videoRecorder != null;
        if (ready) {
            outputFile.startWriting();
            effectSource.startRecording(videoRecorder);
        }
    }


    @Override
    public void onFilterSelected(FilterItem adjustmentsManager) {
        this.adjustmentsManager = adjustmentsManager;
        pipeline.pauseRendering();
        if (activeFilter == null) {
            camera.removeTarget(effectSource);
        } else {
            camera.removeTarget(activeFilter);
            activeFilter.removeTarget(effectSource);
            activeFilter.removeTarget(effectListener);
            // The old filter is handed to the pipeline for destruction rather than freed here.
            pipeline.addFilterToDestroy(activeFilter);
        }
        activeFilter = this.adjustmentsManager.createFilter(this);
        effectName = adjustmentsManager.getName();
        activeFilter.addTarget(effectSource);
        activeFilter.addTarget(effectListener);
        camera.addTarget(activeFilter);
        pipeline.startRendering();
    }


    /**
     * Inserts the image into the gallery
     *
     * @param bitmap
     */
    public void saveBitmap(final Bitmap bitmap) {
        // A null bitmap is ignored; save failures are reported in an on-screen message instead of
        // being thrown.
        if(bitmap != null) {
            final String filename = MediaStorage.imagePath(CameraActivity.this);
            try {
                // savedImageUri keeps the gallery Uri of the last saved image.
                savedImageUri = MediaStorage.saveImage(filename, bitmap, CameraActivity.this);
                org.aviran.cookiebar2.CookieBar.build(CameraActivity.this).setTitle("Saved to media Gallery, file:" + filename).show();
            } catch (Exception e) {
                org.aviran.cookiebar2.CookieBar.build(CameraActivity.this).setTitle("ERROR saving to Gallery: ").setMessage(e.getMessage()).show();
            }
        }
    }

    public void takePhoto() {
        // uiRotation is passed so the picture follows the current on-screen rotation.
        effectListener.takePicture(uiRotation);
        if (soundEnabled) {
            // A new player is created for every shot and released when its sound ends.
            mediaPlayer = MediaPlayer.create(CameraActivity.this, R.raw.shutter);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(releaseWhenDone);
        }
    }

    /**
     * Attempt to start recording
     */
    public void startRecording() {
        // Both encoder references are cleared so onEncoderPrepared waits for the encoders created
        // below.
        recording = true;
        videoRecorder = null;
        audioRecorder = null;
        try {
            outputFile = new MediaMuxer(recordingPath);
            effectsMenu.setVisibility(View.INVISIBLE);
            // At device rotation 0 or 180 the preview height is passed in the width position and
            // the width in the height position; at 90 or 270 they keep their order.
            if (deviceRotation == 0 || deviceRotation == 180) {
                // The encoder is not stored here; it arrives through onEncoderPrepared because
                // this activity is passed as its listener.
                new VideoEncoder(outputFile, CameraActivity.this, camera.getPreviewHeight(), camera.getPreviewWidth(), CameraActivity.this);
            } else {
                new VideoEncoder(outputFile, CameraActivity.this, camera.getPreviewWidth(), camera.getPreviewHeight(), CameraActivity.this);
            }
            if (recordAudio) {
                new AudioEncoder(outputFile, CameraActivity.this);
            }
            // The muxer is started only after every encoder for it has been created.
            outputFile.start();
        } catch (IOException e) {
            // On failure the state, button icon and filter menu are restored so the screen matches
            // a stopped recording.
            recording = false;
            outputFile = null;
            videoButton.setImageResource(R.drawable.video);
            effectsMenu.setVisibility(View.VISIBLE);
            org.aviran.cookiebar2.CookieBar.build(CameraActivity.this).setTitle("ERROR starting the recording").setMessage(e.getMessage()).show();
        }
    }

    /**
     * Attempt to stop recording
     */
    public void stopRecording() {
        // The flag is cleared and effectSource stops feeding the encoder before the muxer is
        // stopped.
        recording = false;
        Log.e("asking", "stopRecording");
        effectSource.stopRecording();
        // Nothing is left to stop once the output is gone.
        if (outputFile == null) {
            return;
        }
        outputFile.stop();
        // Polls every 20 ms until the muxer reports it is no longer running, so the thumbnail and
        // gallery save below only start after it has stopped.
        while (outputFile.isRunning()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        outputFile = null;
        videoButton.setImageResource(R.drawable.video);
        effectsMenu.setVisibility(View.VISIBLE);
        if (soundEnabled) {
            mediaPlayer = MediaPlayer.create(CameraActivity.this, R.raw.success);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(releaseWhenDone);
        }
        try {
            // create thumbnail
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(recordingPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            // The video is added to the gallery and its Uri and micro thumbnail go to
            // ResultActivity as the path and thumb extras; any failure here is only printed.
            Uri path = MediaStorage.saveVideo(recordingPath, CameraActivity.this);
            Intent sendIntent;
            sendIntent = new Intent(getApplicationContext(), ResultActivity.class);
            sendIntent.putExtra("path", path);
            sendIntent.putExtra("thumb", thumb);
            startActivity(sendIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked view's id; ids matching no branch do nothing.
     */
    public void buttonClicked(View bt) {
        if (bt.getId() == R.id.snap) {
            takePhoto();
        } else if (bt.getId() == R.id.flash) {
            ((CameraController)camera).toggleFlash();
        } else if (bt.getId() == R.id.adjustments) {
            // The adjustments button alternates between the filter strip and the settings panel;
            // old settings views are removed before the current filter adds its own.
            if (settingsVisible) {
                effectSettingsLayout.setVisibility(View.GONE);
                effectsScroll.setVisibility(View.VISIBLE);
                settingsVisible = false;
            } else {
                if (effectSettingsLayout.getChildCount() > 0) {
                    effectSettingsLayout.removeAllViews();
                }
                adjustmentsManager.showSettings(effectSettingsLayout, CameraActivity.this);

                effectsScroll.setVisibility(View.GONE);
                effectSettingsLayout.setVisibility(View.VISIBLE);
                settingsVisible = true;
            }
        } else if (bt.getId() == R.id.turn) {
            frontFacing = !frontFacing;
            ((CameraViewImpl)camera).setFrontFacing(frontFacing);
        } else if (bt.getId() == R.id.video) {
            // The flag is flipped first, and startRecording sets it back to false on failure,
            // which is why the message below checks it again.
            recording = !recording;  // toggle record
            if (recording) {
                if (soundEnabled) {
                    mediaPlayer = MediaPlayer.create(CameraActivity.this, R.raw.open);
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(releaseWhenDone);
                }
                ((ImageView) bt).setImageResource(R.drawable.rec);
                recordingPath = MediaStorage.videoPath(this);
                startRecording();
                if (recording) org.aviran.cookiebar2.CookieBar.build(CameraActivity.this).setTitle("Started new recording").setMessage("press again to stop").show();
            } else {
                stopRecording();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the settings panel, and refuses to leave while a recording runs.
        if (settingsVisible) {
            effectSettingsLayout.setVisibility(View.GONE);
            effectsScroll.setVisibility(View.VISIBLE);
            settingsVisible = false;
        } else if (recording) {
            org.aviran.cookiebar2.CookieBar.build(CameraActivity.this).setTitle("Finish recording first").show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failing rate dialog is printed and does not stop the screen from being built.
            RateAppHelper.maybeShowRateDialog(this);
        } catch (Exception e){
            e.printStackTrace();
        }
        WindowUtil.configure(this);

        ((CameraApplication) getApplication()).addOrientationListener(orientationCallback);

        setContentView(R.layout.camera_layout);
        effectsMenu = (LinearLayout) findViewById(R.id.effects_menu);
        effectSettingsLayout = (LinearLayout) findViewById(R.id.effect_settings);
        effectsScroll = (HorizontalScrollView) findViewById(R.id.effects_scroll);
        preview = (ImageProcessingView) findViewById(R.id.preview);

        FastImageProcessingView imageFilterView = (FastImageProcessingView) findViewById(R.id.menu);
        imageFilterView.setAlpha(0);

        Bitmap filterPreview = BitmapLoader.load(this, R.drawable.item, Bitmap.Config.ARGB_8888);

        FilterListController controller = new FilterListController(this, true, filterPreview, imageFilterView);
        controller.start(effectsMenu);
        // The hd_video preference defaults to true when the display is wider than 1000 pixels, for
        // example 1080, and false for 720; a value already stored is kept, and commit writes it at
        // once.
        int w = (int) getScreenWidth();
        boolean hdVideo = w > 1000;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("hd_video", prefs.getBoolean("hd_video", hdVideo)).commit();

        turnButton = (ImageView) findViewById(R.id.turn);
        snapButton = (ImageView) findViewById(R.id.snap);
        videoButton = (ImageView) findViewById(R.id.video);

        // create new pipeline
        pipeline = new ImagePipeline();
        // set preview output to our view
        preview.setPipeline(pipeline);
        // When the camera cannot be opened, a dialog offers to finish the activity and the whole
        // chain setup below is skipped, leaving camera, effectSource and effectListener null.
        boolean cameraOpened = false;

        try {
            camera = new CameraController(preview, this);
            cameraOpened = true;
        } catch (Throwable e) {
            new AlertDialog.Builder(this).setTitle("Could not connect to the camera").setMessage("It seems that some other application is using the camera, please kill all other camera applications before using our app").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    CameraActivity.this.finish();
                }

            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        if (cameraOpened) {
            Configuration cfg = this.getResources().getConfiguration();
            boolean vertical = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
            if (vertical) {
                // Applied only when the configuration is portrait.
                camera.setOrientation(1);
            }

            // create and attach filter to camera images
            effectSource = new EffectSource(pipeline);
            effectListener = new EffectListener(this);

            adjustmentsManager = new NoFilter(this);
            // The initial filter comes from getFilter, while later selections build one with
            // createFilter.
            activeFilter = adjustmentsManager.getFilter();
            activeFilter.addTarget(effectSource);

            activeFilter.addTarget(effectListener);
            camera.addTarget(activeFilter);

            // the camera feeds the pipeline
            pipeline.addRootRenderer(camera);

            // execute pipeline changes
            pipeline.startRendering();

            // Touches on the preview go to the camera; errors are printed and the event is always
            // consumed.
            preview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        ((CameraViewImpl) camera).handleTouch(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

        }

        // Runs whether or not the camera opened, so the controls pick up the last known
        // orientation.
        updateRotation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // volume buttons take a photo
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Both volume keys take a photo and are reported as handled, so they do not change the
            // volume.
            takePhoto();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            takePhoto();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routed through the same rules as onBackPressed.
            onBackPressed();
            return false;
        }
        // Every other key gets its default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // An active recording is stopped here, which saves it and opens ResultActivity.
        if (camera != null) {
            ((CameraViewImpl)camera).pause();
        }
        if (recording) {
            stopRecording();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure while resuming the camera or rendering finishes the activity.
        try {
            if (camera != null) {
                ((CameraViewImpl)camera).resume();
            }

            pipeline.startRendering();
            this.preview.requestRender();
        } catch (Throwable e) {
            finish();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The sound preference is read again on each resume, so a changed setting takes effect on
        // return.
        soundEnabled = prefs.getBoolean("play_sounds", true);
        firstLaunch = false;
    }

}
