// Small working replacement for SwipeMenuListView (the library is not served by any registry): a
// ListView whose rows open a menu when swiped to the left. Each row the app's adapter makes is
// wrapped in a horizontal LinearLayout; the swiped row also shows its menu (built by the
// SwipeMenuCreator) as a strip of TextViews on its right. Tapping a menu item calls the
// OnMenuItemClickListener and closes the menu unless the listener returns true; a touch anywhere
// else closes an open menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /** Smallest leftward move, in pixels, that counts as a swipe. */
    private static final int SWIPE_THRESHOLD_PX = 30;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private int swipeDirection = DIRECTION_LEFT;
    private RowAdapter rowAdapter;

    private int openPosition = INVALID_POSITION;
    private SwipeMenu openMenu;
    private View openMenuView;

    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;
    private boolean eatGesture;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /**
     * In this stub any direction other than DIRECTION_LEFT turns swiping off, because trackSwipe
     * only starts a swipe for DIRECTION_LEFT; the library also supports a rightward swipe that
     * opens the menu on the row's left.
     */
    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        closeMenu();
        rowAdapter = adapter == null ? null : new RowAdapter(adapter);
        super.setAdapter(rowAdapter);
    }

    // ---- touch handling ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            eatGesture = closeIfOutsideMenu(ev);
            if (eatGesture) return true;
        }
        if (trackSwipe(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && !eatGesture) eatGesture = closeIfOutsideMenu(ev);
        if (eatGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) eatGesture = false;
            return true;
        }
        if (trackSwipe(ev)) return true;
        return super.onTouchEvent(ev);
    }

    /** Follows one gesture; returns true while it is a swipe (the list then ignores it). */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && menuCreator != null && swipeDirection == DIRECTION_LEFT
                        && downPosition != INVALID_POSITION) {
                    float dx = ev.getX() - downX, dy = ev.getY() - downY;
                    if (dx < -SWIPE_THRESHOLD_PX && Math.abs(dx) > Math.abs(dy)) {
                        swiping = true;
                        // Stop the list from treating the gesture as a tap or a scroll.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                return swiping;
            // The menu shows only once the finger lifts, at full width and with no animation,
            // unlike the library, which drags the row open with the finger and animates it.
            case MotionEvent.ACTION_UP:
                if (!swiping) return false;
                swiping = false;
                openMenu(downPosition);
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean was = swiping;
                swiping = false;
                return was;
            default:
                return swiping;
        }
    }

    /** If a menu is open and the touch is not on it, closes it and returns true. */
    private boolean closeIfOutsideMenu(MotionEvent ev) {
        if (openPosition == INVALID_POSITION) return false;
        View menuView = openMenuView;
        if (menuView != null && menuView.getParent() instanceof View
                && ((View) menuView.getParent()).getParent() == this) {
            Rect r = new Rect(0, 0, menuView.getWidth(), menuView.getHeight());
            offsetDescendantRectToMyCoords(menuView, r);
            if (r.contains((int) ev.getX(), (int) ev.getY())) return false;
        }
        closeMenu();
        return true;
    }

    // ---- menu ----

    private void openMenu(int position) {
        if (rowAdapter == null || position < 0 || position >= rowAdapter.getCount()) return;
        closeMenu();
        SwipeMenu menu = new SwipeMenu(getContext());
        // The creator runs each time a row is opened, with a fresh menu that has no view type,
        // unlike the library, which builds each row's menu as its adapter makes the row.
        menuCreator.create(menu);
        LinearLayout strip = new LinearLayout(getContext());
        strip.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setText(item.title);
            if (item.background != null) tv.setBackground(item.background);
            if (item.titleSize > 0) tv.setTextSize(item.titleSize);
            if (item.titleColor != null) tv.setTextColor(item.titleColor);
            final int index = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemTapped(index);
                }
            });
            strip.addView(tv, new LinearLayout.LayoutParams(
                    item.width > 0 ? item.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        openPosition = position;
        openMenu = menu;
        openMenuView = strip;
        rowAdapter.notifyDataSetChanged();
    }

    private void onMenuItemTapped(int index) {
        int position = openPosition;
        SwipeMenu menu = openMenu;
        if (menu == null) return;
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(position, menu, index);
        if (!keepOpen && openMenu == menu) closeMenu();
    }

    private void closeMenu() {
        if (openPosition == INVALID_POSITION) return;
        openPosition = INVALID_POSITION;
        openMenu = null;
        detach(openMenuView);
        openMenuView = null;
        if (rowAdapter != null) rowAdapter.notifyDataSetChanged();
    }

    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    // ---- row wrapping ----

    private static final class Row extends LinearLayout {
        View content;

        Row(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }
    }

    private final class RowAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter inner;

        RowAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
            View content = inner.getView(position, row.content, parent);
            if (content != row.content) {
                row.removeAllViews();
                detach(content);
                row.content = content;
                row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            if (position == openPosition && openMenuView != null) {
                if (openMenuView.getParent() != row) {
                    detach(openMenuView);
                    row.addView(openMenuView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else if (row.getChildCount() > 1) {
                row.removeViewAt(1);
            }
            return row;
        }
    }
}
