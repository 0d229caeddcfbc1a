// Small working replacement for SwipeMenuListView's SwipeMenu (the library is not served by any
// registry): the items the SwipeMenuCreator adds for one opened row.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    /** Helper: the items added so far, in order. */
    public List<SwipeMenuItem> getMenuItems() {
        return Collections.unmodifiableList(items);
    }
}
