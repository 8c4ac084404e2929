/*
 * Holds PoolingContainerListener entries for one view tag. dispose calls onRelease on the last
 * entry in the list and does nothing when the list is empty.
 */
package app.view;

import java.util.ArrayList;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import kotlin.collections.CollectionsKt;

final class DisposableTag {
    private final ArrayList disposables = new ArrayList();

    public DisposableTag() {}

    public final void dispose() {
        int lastIndex = CollectionsKt.getLastIndex(this.disposables);
        if (lastIndex >= 0) {
            ((PoolingContainerListener) this.disposables.get(lastIndex)).onRelease();
            throw null;
        }
    }
}
