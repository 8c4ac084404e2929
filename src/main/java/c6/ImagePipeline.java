package c6;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import d6.FilterGroup;
import g6.BaseImageSource;
import project.android.imageprocessing.FastImageProcessingView;

/**
 * Holds the sources of a filter graph. While rendering is on, a render pass sends each root's
 * current frame down the graph. Filters handed over for disposal are destroyed at the next pass.
 */
public class ImagePipeline {
    private final CopyOnWriteArrayList<BaseImageSource> roots = new CopyOnWriteArrayList<BaseImageSource>();
    private final ArrayList<FilterGroup> toDestroy = new ArrayList<FilterGroup>();
    private volatile boolean rendering = false;
    private FastImageProcessingView view;

    public void addRootRenderer(BaseImageSource root) {
        roots.addIfAbsent(root);
    }

    public void startRendering() {
        rendering = true;
    }

    public void pauseRendering() {
        rendering = false;
    }

    public synchronized void addFilterToDestroy(FilterGroup filter) {
        toDestroy.add(filter);
    }

    public void setView(FastImageProcessingView view) {
        this.view = view;
    }

    public FastImageProcessingView getView() {
        return view;
    }

    /**
     * One render pass.
     */
    public void render() {
        synchronized (this) {
            for (FilterGroup filter : toDestroy) {
                filter.destroy();
            }
            toDestroy.clear();
        }
        for (BaseImageSource root : roots) {
            if (rendering) {
                root.render();
            }
        }
    }
}
