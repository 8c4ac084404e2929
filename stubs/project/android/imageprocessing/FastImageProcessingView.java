/*
 * Stand-in for the GL view of an outside image-processing library, which can't be had here and
 * has no GL to run on. It is a plain View; requestRender has the pipeline run a render pass,
 * posted to the main thread as a GL view renders later on its own thread. Like a GL view whose
 * surface is created, it renders once when it is attached to a window.
 */
package project.android.imageprocessing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import c6.ImagePipeline;

public class FastImageProcessingView extends View {
    private ImagePipeline pipeline;

    public FastImageProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPipeline(ImagePipeline pipeline) {
        this.pipeline = pipeline;
        pipeline.setView(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pipeline != null) {
            requestRender();
        }
    }

    public void requestRender() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pipeline.render();
            }
        });
    }
}
