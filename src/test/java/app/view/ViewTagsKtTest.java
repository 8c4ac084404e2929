/*
 * Checks that disposeChildren gives a DisposableTag only to direct children. disposeDescendants
 * then tags the root and every deeper view, and keeps a tag that is already there. setFlag stores
 * a Boolean under the flag tag id.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTagsKtTest {
    @Test
    public void disposesChildrenOrDescendantsAndSetsTheFlag() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        FrameLayout child = new FrameLayout(context);
        View grandchild = new View(context);
        root.addView(child);
        child.addView(grandchild);

        ViewTagsKt.disposeChildren(root);
        Object tag = child.getTag(ResourceIds.disposableTagId);
        assertTrue(tag instanceof DisposableTag);
        // The children-only call touches neither the root nor the grandchild.
        assertNull(root.getTag(ResourceIds.disposableTagId));
        assertNull(grandchild.getTag(ResourceIds.disposableTagId));

        ViewTagsKt.disposeDescendants(root);
        // The child's existing tag object is kept, not replaced by a new one.
        assertSame(tag, child.getTag(ResourceIds.disposableTagId));
        assertTrue(root.getTag(ResourceIds.disposableTagId) instanceof DisposableTag);
        assertTrue(grandchild.getTag(ResourceIds.disposableTagId) instanceof DisposableTag);

        ViewTagsKt.setFlag(grandchild, true);
        assertEquals(Boolean.TRUE, grandchild.getTag(ResourceIds.flagTagId));
    }
}
