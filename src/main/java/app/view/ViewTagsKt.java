package app.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.l0_2;
import androidx.core.view.m0_2;

import java.util.Iterator;

import runtime.NullChecks;

public abstract class ViewTagsKt {
    private static final int disposableKey = ResourceIds.disposableTagId;
    private static final int flagKey = ResourceIds.flagTagId;

    /**
     * Returns the view's DisposableTag, attaching a new empty one on first access so each view
     * keeps exactly one tag under disposableKey.
     */
    private static final DisposableTag getDisposables(View view) {
        int key = disposableKey;
        DisposableTag disposableTag = (DisposableTag) view.getTag(key);
        if (disposableTag == null) {
            disposableTag = new DisposableTag();
            view.setTag(key, disposableTag);
        }
        return disposableTag;
    }

    /**
     * Disposes the tag of every view yielded for this group; views without a tag get an empty one
     * attached first.
     */
    public static final void disposeChildren(ViewGroup viewGroup) {
        NullChecks.checkParameter(viewGroup, "<this>");
        Iterator it = l0_2.a(viewGroup).iterator();
        while (it.hasNext()) {
            getDisposables((View) it.next()).dispose();
        }
    }

    public static final void disposeDescendants(View view) {
        NullChecks.checkParameter(view, "<this>");
        Iterator it = m0_2.a(view).iterator();
        while (it.hasNext()) {
            getDisposables((View) it.next()).dispose();
        }
    }

    public static final void setFlag(View view, boolean value) {
        NullChecks.checkParameter(view, "<this>");
        view.setTag(flagKey, Boolean.valueOf(value));
    }
}
