// Small working replacement for SwipeMenuListView's SwipeMenuCreator (the library is not served by
// any registry): the app fills a row's menu when the row is swiped open.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
