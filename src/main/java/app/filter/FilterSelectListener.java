/*
 * Receives the filter a user taps in FilterListController's thumbnail row.
 */
package app.filter;

import y4.FilterItem;

public interface FilterSelectListener {
    void onFilterSelected(FilterItem filterItem);
}
