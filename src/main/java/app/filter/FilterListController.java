/*
 * Builds a row of thumbnail buttons, one per curve filter found in the app's assets. start wires
 * the first filter between the image source and the renderer. Each finished bitmap arrives in
 * onBitmapCreated, which, on the UI thread, adds a button for the current filter and calls advance
 * to swap in the next chain. When the list runs out, the chain is detached and the preview view is
 * hidden. Tapping a thumbnail reports its filter to the hosting context, and tapping the selected
 * one again reports a NoFilter.
 */
package app.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import d6.FilterGroup;
import filters.AcvCurveFilter;
import y4.FilterItem;
import y4.NoFilter;

import welvenor.filter.camera.R;

import c6.ImagePipeline;
import g6.ImageSource;

import java.io.IOException;
import java.util.ArrayList;

import project.android.imageprocessing.FastImageProcessingView;

import h6.Renderer;

public class FilterListController implements Renderer.RenderListener {
    FilterSelectListener listener;
    FilterGroup currentChain;
    FilterItem currentFilter;
    private LayoutInflater inflater;
    private FastImageProcessingView processingView;
    LinearLayout container;
    private ImagePipeline pipeline;
    /**
     * Position of currentFilter in filters; advance pre-increments it.
     */
    int index = 0;
    /**
     * The thumbnail that is currently highlighted, or null when none is selected.
     */
    View selectedView = null;
    Context context;
    ArrayList filters = new ArrayList();
    ImageSource source;
    private Renderer renderer;

    /**
     * The context must be an Activity that implements FilterSelectListener, since it is cast to
     * both. Only asset names at the asset root that end in "acv" become filters. An IOException
     * while listing leaves the list empty.
     */
    public FilterListController(Context inputContext, boolean preview, Bitmap inputImage, FastImageProcessingView ip) {
        context = inputContext;
        pipeline = new ImagePipeline();
        processingView = ip;
        processingView.setPipeline(pipeline);
        source = new ImageSource(processingView, inputImage);
        renderer = new Renderer(this);
        pipeline.addRootRenderer(source);
        try {
            String[] names = context.getAssets().list("");
            if (names.length > 0) {
                // Every asset entry is scanned
                for (int i=0; i<names.length; i++) {
                    if (names[i].endsWith("acv")) {
                        filters.add(new AcvCurveFilter(context, names[i]));
                    }
                }
            }
        } catch (IOException e) {
        }
        listener = (FilterSelectListener) context;
        inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    private void advance() {
        // Example with 3 filters: calls made at index 0 and 1 move to filters 1 and 2, and the
        // call made at index 2 takes the else branch.
        if (++index < filters.size()) {
            currentFilter = (FilterItem) filters.get(index);
            pipeline.pauseRendering();

            // ImageSource -> currentFilter -> Pipeline.renderer
            source.removeTarget(currentChain);
            currentChain.removeTarget(renderer);
            // The old chain is handed to the pipeline for destruction rather than released here.
            pipeline.addFilterToDestroy(currentChain);
            currentChain = currentFilter.createFilter(context);
            currentChain.addTarget(renderer);
            source.addTarget(currentChain);

            pipeline.startRendering();
            processingView.requestRender();
        } else {
            pipeline.pauseRendering();

            source.removeTarget(currentChain);
            currentChain.removeTarget(renderer);
            pipeline.addFilterToDestroy(currentChain);
            processingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBitmapCreated(final Bitmap bitmap) {
        Log.e("bitmapCreated", "evertale");
        // Paused before handing off to the UI thread, so advance rewires a stopped pipeline;
        // advance restarts it only when another filter remains.
        this.pipeline.pauseRendering();
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addFilterButton(container, currentFilter, bitmap);
                advance();
            }
        });
    }

    /**
     * The container parameter shadows the field. The label is the upper-cased name cut at its
     * first dot, so "warm.acv" shows as "WARM"; the name must contain a dot.
     */
    public void addFilterButton(LinearLayout container, final FilterItem filter, Bitmap bitmap) {
        View layout = inflater.inflate(R.layout.action_layout,container,false);
        ImageView menuImage = (ImageView) layout.findViewById(R.id.menuImage);
        menuImage.setImageBitmap(bitmap);
        menuImage.setClickable(true);
        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the old highlight first covers both deselecting and switching to
                // another thumbnail.
                if (selectedView != null) {
                    selectedView.setBackgroundColor(Color.TRANSPARENT);
                }
                if (selectedView == v) {
                    listener.onFilterSelected(new NoFilter(context));
                    selectedView = null;
                } else {
                    listener.onFilterSelected(filter);
                    selectedView = v;
                    v.setBackgroundColor(Color.CYAN);
                }
            }
        });
        TextView text = (TextView) layout.findViewById(R.id.textfilter);
        String label = filter.getName().toUpperCase();
        text.setText(label.substring(0, label.indexOf('.')));
        container.addView(layout,container.getChildCount());
    }

    /**
     * Resets index and wires filters.get(0), so it needs at least one filter and always restarts
     * the sequence from the first one.
     */
    public void start(LinearLayout container) {
        FilterItem filter;
        index = 0;

        this.container = container;

        filter = (FilterItem) filters.get(0);
        currentFilter = filter;
        currentChain = filter.createFilter(context);

        source.addTarget(currentChain);
        currentChain.addTarget(renderer);

        pipeline.startRendering();
        processingView.requestRender();
    }

}
