/*
 * Keeps per-view state in view tags: a DisposableTag created on demand under one key, and a
 * boolean flag under another. disposeChildren and disposeDescendants call dispose on the tag of
 * each view they reach.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTagsKt {
    private static final int disposableKey = ResourceIds.disposableTagId;
    private static final int flagKey = ResourceIds.flagTagId;

    /**
     * Creates and stores a tag on first access, so later calls get the same instance. Disposing a
     * view that had none leaves an empty tag on it.
     */
    private static final DisposableTag getDisposables(View view) {
        DisposableTag disposableTag = (DisposableTag) view.getTag(disposableKey);
        if (disposableTag == null) {
            disposableTag = new DisposableTag();
            view.setTag(disposableKey, disposableTag);
        }
        return disposableTag;
    }

    public static final void disposeChildren(ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "<this>");
        Iterator it = ViewGroupKt.getChildren(viewGroup).iterator();
        while (it.hasNext()) {
            getDisposables((View) it.next()).dispose();
        }
    }

    public static final void disposeDescendants(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        // getAllViews yields the view itself and every descendant; getChildren above yields only
        // direct children.
        Iterator it = ViewKt.getAllViews(view).iterator();
        while (it.hasNext()) {
            getDisposables((View) it.next()).dispose();
        }
    }

    public static final void setFlag(View view, boolean value) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(flagKey, value);
    }
}
