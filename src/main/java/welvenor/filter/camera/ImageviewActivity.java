package welvenor.filter.camera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import c6.ImagePipeline;
import d6.FilterGroup;
import a5.BitmapLoader;
import g6.BaseImageSource;
import g6.ImageSource;
import h6.Renderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import project.android.imageprocessing.FastImageProcessingView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.filter.ScreenRotation;
import app.filter.FilterListController;
import app.filter.FilterSelectListener;
import app.filter.MediaStorage;

import y4.FilterItem;
import y4.NoFilter;

/**
 * Editor for one photo. The "uri" extra is loaded into a bitmap and run through the GPU pipeline
 * with exactly one active filter group. The rendered result is kept for saving and sharing.
 */
public class ImageviewActivity extends Activity
        implements FilterSelectListener, Renderer.RenderListener
{
    Uri imageUri;
    ImageViewTarget imageTarget;
    Bitmap sourceBitmap;
    boolean ready;
    InterstitialAd interstitialAd;
    String savePath;
    int rotationDegrees = 0;
    int maxSize = 2048;

    /**
     * On a load error the field is reset to null, so onBackPressed skips it. Only a loaded object
     * is ever stored.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        InterstitialAd.load(
                this,getString(R.string.interstitial_id), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        setInterstitial(loadedAd);
                    }

                    public void setInterstitial(InterstitialAd loadedInterstitial) {
                        interstitialAd = loadedInterstitial; // Set the ad so other methods can use it
                    }
                }
        );
    }

    // keep track of which effect is active
    private FilterGroup activeFilter = null;

    // pipeline is needed so images can be rendered on
    // the Android gpu
    private ImagePipeline pipeline;

    // display view is needed to render images on phone screen
    private FastImageProcessingView preview;

    // renderer to keep UI up to date
    private Renderer imageTargetListener;  // the ImageTarget itself
    Renderer pipelineListener;  // the pipeline view

    // latest rendered bitmap, used for saving and sharing
    Bitmap currentBitmap;

    // display controller for effect list in lower menu
    FilterListController effectsMenuAdapter;

    // name of the current effect
    String filterName = null;

    // display loading icon while we set up the view
    ProgressBar loadingIndicator;

    // Menu display buttons, save, share post and such
    ImageView saveButton;
    ImageView shareButton;

    // source for the whole image pipeline
    private BaseImageSource pipelineRenderer;

    /*
    *store the last rounded rotation
     */
    private int lastRotation = -1;
    /**
     * Sum of the last accepted rounded angle and the display rotation. rotateViews runs only when
     * this sum changes.
     */
    private int displayRotation = 0;

    /*
    * Interface to display current list of effects
     */
    LinearLayout effectsMenu;

    /*
    settings components, built on demand.
     */
    LinearLayout effectSettings;

    /*
    this scroll controls the main list of effects,
    we hide when settings panel is visible.
     */
    HorizontalScrollView effectsScroll;

    /*
    placeholder filter until the user picks one.
     */
    FilterItem filterController = new NoFilter(this);

    /*
    Current exif orientation code
     */
    int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;

    /*
    here we listen for device orientation changes
     */
    private CameraApplication.OrientationCallback orientationListener = new CameraApplication.OrientationCallback() {
        @Override
        public void onOrientation(int orientation) {
            // Unknown readings are ignored, so the views keep their last rotation.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

            int roundedOrientation = roundToRightAngle(orientation);
            // A reading is applied only when it is less than 25 from its rounded value. For
            // example, 70 rounds to 90 (diff 20, applied) and 50 rounds to 90 (diff 40, ignored).
            // 340 rounds to 0, which is 20 away across 360.
            int diff = Math.abs(roundedOrientation - orientation);
            if (diff > 180) diff = 360 - diff;
            if (diff < 25) {  // threshold of 25 degrees before we rotate.
                lastRotation = roundToRightAngle(orientation);
                // This sum is not wrapped at 360. A value other than 90, 180 or 270 reaches
                // rotateViews and is treated as normal.
                int rotation = lastRotation + ScreenRotation.getDisplayRotation(ImageviewActivity.this);

                if(displayRotation != rotation) {
                    displayRotation = rotation;
                    rotateViews(displayRotation);
                }
            }
        }
    };

    /**
     * Rounds to the nearest multiple of 90, with halves rounding up and 360 wrapping to 0. For
     * example, 44 gives 0, 45 gives 90, 134 gives 90 and 315 gives 0.
     */
    public static int roundToRightAngle(int orientation) {
        return (((orientation + 45) / 90) * 90) % 360;
    }

    boolean settingsVisible = false;

    /*
    Initialization of the Activity,
    we take an image Uri as a parameter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.imageview_layout);

        // get all UI components needed
        loadingIndicator = (ProgressBar)findViewById(R.id.loading);
        effectsMenu = (LinearLayout)findViewById(R.id.effects_menu);
        effectSettings = (LinearLayout)findViewById(R.id.effect_settings);
        effectsScroll = (HorizontalScrollView)findViewById(R.id.effects_scroll);
        preview = (FastImageProcessingView)findViewById(R.id.preview);
        FastImageProcessingView menu = (FastImageProcessingView)findViewById(R.id.menu);
        // The menu view stays laid out but is never visible.
        menu.setAlpha(0);
        shareButton = (ImageView)findViewById(R.id.share);
        saveButton = (ImageView)findViewById(R.id.save);
        pipeline = new ImagePipeline();
        preview.setPipeline(pipeline);
        // Stays false until the user picks a filter.
        ready = false;
        loadInterstitial();

        /*
        Get image values from calling activity
         */
        imageUri = getIntent().getParcelableExtra("uri");

        /*
        hide the preview component
         */
        preview.setAlpha(0.0f);

        /*
        loads the initial bitmap that we will pass to the pipeline
         */
        imageTarget = (ImageViewTarget)findViewById(R.id.image);
        Bitmap tmpBitmap;
        sourceBitmap = null;
        // Any failure leaves pipelineRenderer null. That case is handled only after the effects
        // menu is built.
        try {
            float size = 1440;
            sourceBitmap = BitmapLoader.load(this, imageUri, size);
            imageTarget.setImageBitmap(sourceBitmap);
            pipelineRenderer = new ImageSource(preview, sourceBitmap);
        } catch (Exception e) {
        }

        // sourceBitmap is still null here when loading failed.
        tmpBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap,96,96);
        effectsMenuAdapter = new FilterListController(this, false, tmpBitmap, menu);
        effectsMenuAdapter.start(effectsMenu);

        // display error message if loading image failed.
        if(pipelineRenderer ==null) {
            org.aviran.cookiebar2.CookieBar.build(this)
                    .setTitle("error")
                    .setMessage("loading photo")
                    .show();
            finish();
            return;
        }

        /*
        size the display to the image.
         */
        float w = pipelineRenderer.getWidth();
        float h = pipelineRenderer.getHeight();
        savePath = MediaStorage.imagePath(this);
        ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
        layoutParams.height = (int)h;
        layoutParams.width = (int)w;
        preview.setLayoutParams(layoutParams);

        // renderers, pass the rendered image to the image view and to this activity.
        imageTargetListener = new Renderer(imageTarget);
        pipelineListener = new Renderer(this);

        // stick the image into the pipeline, this is how the OpenGL renderer loads our bitmap
        pipeline.addRootRenderer(pipelineRenderer);
        pipeline.startRendering();
        activeFilter = filterController.getFilter();
        activeFilter.addTarget(pipelineListener);
        activeFilter.addTarget(imageTargetListener);
        pipelineRenderer.addTarget(activeFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // The orientation listener is registered only between onResume and onPause.
        super.onPause();
        ((CameraApplication) getApplication())
                .removeOrientationListener(orientationListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((CameraApplication) getApplication())
                .addOrientationListener(orientationListener);
    }

    @Override
    public void onBitmapCreated(Bitmap bitmap) {
        currentBitmap = bitmap;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onFilterSelected(FilterItem filter) {
        ready = true;

        filterController = filter;
        // create a new image layer
        pipeline.pauseRendering();
        pipelineRenderer.removeTarget(activeFilter);
        activeFilter.removeTarget(pipelineListener);
        activeFilter.removeTarget(imageTargetListener);
        pipeline.addFilterToDestroy(activeFilter);
        activeFilter = filter.createFilter(this);
        filterName = filter.getName();

        activeFilter.addTarget(pipelineListener);
        activeFilter.addTarget(imageTargetListener);
        pipelineRenderer.addTarget(activeFilter);

        // apply the new layer
        pipeline.startRendering();
        preview.requestRender();
    }

    // request a redraw anytime the image changes
    public void redraw() {
        preview.requestRender();
    }
    /*
    transform the two view buttons
    and the effect list when the device its rotated
     */
    private void rotateViews(int rotation) {
        ViewPropertyAnimator animator;
        int degree = 0;

        this.exifOrientation = rotation;
        if (rotation == 90){
            degree = 90;
            this.exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (rotation == 180) {
            degree = 180;
            this.exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (rotation == 270) {
            // 270 is animated as -90, so the views turn the short way.
            degree = -90;
            this.exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
        } else {
            this.exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // The buttons get the opposite angle of the device so they stay upright. A device at 90
        // gives buttons at -90.
        animator = shareButton.animate();
        animator.rotation(-degree);
        animator = saveButton.animate();
        animator.rotation(-degree);
        // Only entries already in the menu are rotated. Entries added later start unrotated.
        for(int i=0; i < effectsMenu.getChildCount();i++) {
            View child = effectsMenu.getChildAt(i);
            animator = child.animate();
            animator.rotation(-degree);
        }
        // rotate the image view.
        try {
            imageTarget.setDegree(degree);
        } catch(Exception e) { e.printStackTrace();}
    }

     /*
        just the normal share dialog
         */
    private void shareImage() {
        // With no rendered bitmap the path stays empty. Any exception below ends in the toast.
        try {
            String path = "";
            if (currentBitmap != null) {
                File f = MediaStorage.createImageFile(this);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    // JPEG at quality 100, the highest setting.
                    currentBitmap.compress(Bitmap.CompressFormat.JPEG,100, fos);
                    fos.flush();
                }
                path = f.getAbsolutePath();
            }
            // The authority must match the provider declared in the manifest.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    "welvenor.filter.camera.provider",
                    new File(path)
            );
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, "A photo");
            share.putExtra(Intent.EXTRA_TEXT, "Send from my phone :)\n https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(share, "share"));
        } catch (Exception e) {
            Toast.makeText(this, "An Unexpected error occured", Toast.LENGTH_SHORT).show();
        }
    }

    // map all buttons to a single callback
    public void buttonClicked(View view) {
        if(view.getId() == R.id.share) {
            shareImage();
        } else if(view.getId() == R.id.save) {
            // Save is ignored until a bitmap has been rendered. An IOException is only printed,
            // with no message to the user.
            if(currentBitmap!=null) {
                String path = MediaStorage.imagePath(this);
                try {
                    MediaStorage.saveImage(path, currentBitmap, this);
                    Toast.makeText(this, "Saved to media Gallery, file:"+path, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if(view.getId() == R.id.adjustments) {
            // There is no settings panel for the filter named "none".
            if(filterController.getName().equals("none")) return;
            if(settingsVisible) {
                effectSettings.setVisibility(View.GONE);
                effectsScroll.setVisibility(View.VISIBLE);
                settingsVisible = false;
            } else {
                // The panel is rebuilt on every open, so it always reflects the current
                // filterController.
                if(effectSettings.getChildCount()>0) {
                    effectSettings.removeAllViews();
                }
                filterController.showSettings(effectSettings, this);
                effectsScroll.setVisibility(View.GONE);
                effectSettings.setVisibility(View.VISIBLE);
                settingsVisible = true;
            }
        }
    }

    /*
    this is a callback from the media picker,
    it reopens this activity with the picked image's path and orientation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 only. File URIs carry their path directly. Other URIs are queried for the
        // DATA and ORIENTATION columns.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri selectedImage = data.getData();
                if(selectedImage.toString().startsWith("file")) {
                    Intent i = new Intent(getApplicationContext(), ImageviewActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("path", selectedImage.getPath());
                    i.putExtra("orientation", 0);
                    startActivity(i);
                } else {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if(cursor!=null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                        int orientation = cursor.getInt(columnIndex);
                        cursor.close();
                        Intent i = new Intent(getApplicationContext(), ImageviewActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("path", picturePath);

                        i.putExtra("orientation", orientation);

                        startActivity(i);
                    } else {
                        org.aviran.cookiebar2.CookieBar.build(this)
                                .setTitle("Error")
                                .setMessage("loading photo")
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (settingsVisible) {
            effectSettings.setVisibility(View.GONE);
            effectsScroll.setVisibility(View.VISIBLE);
            settingsVisible = false;
        } else {
            if(interstitialAd!=null){
                interstitialAd.show(this);
            }
            super.onBackPressed();
        }
    }
}
