package app.view;

import java.util.ArrayList;

import collections.ListUtils;

/**
 * Holds the disposables for one view; ViewTagsKt stores it as a view tag.
 */
final class DisposableTag {
    private final ArrayList disposables = new ArrayList();

    public DisposableTag() {}

    public final void dispose() {
        int lastIndex = ListUtils.lastIndex(this.disposables);
        if (lastIndex >= 0) {
            androidx.activity.result.c_2.a(this.disposables.get(lastIndex));
            throw null;
        }
    }
}
