package y4;

import android.content.Context;

import d6.FilterGroup;

/**
 * The identity: frames pass unchanged. Touches no resources, so it can be made before an
 * activity has its context.
 */
public class NoFilter extends FilterItem {
    public NoFilter(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "none";
    }

    @Override
    public FilterGroup createFilter(Context context) {
        return new FilterGroup();
    }
}
