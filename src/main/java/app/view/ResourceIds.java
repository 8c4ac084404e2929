/*
 * Integer keys under which ViewTagsKt stores its view tags.
 */
package app.view;

// View tag ids
public abstract class ResourceIds {
    public static final int flagTagId = 2131230938;
    public static final int disposableTagId = 2131231067;
}
