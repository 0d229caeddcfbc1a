/*
 * Turns a downward drag that starts while the child view is at its top into a refresh request. The
 * constructor adds a hidden header first and then the view returned by createRefreshableView.
 * onInterceptTouchEvent records where the finger went down, but only if isReadyForPull holds. It
 * takes over the gesture on the first downward move. onTouchEvent then updates the header text
 * and, on a release past the threshold, sets refreshing and calls the listener. While refreshing
 * is set, neither handler takes touches until onRefreshComplete clears the flag.
 */
package api.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding a header and a refreshable view: pulled down while the view is at
 * its top, it shows the header and calls its OnRefreshListener until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Pull threshold in dp. onTouchEvent multiplies it by the display density, so at density 2 the
     * threshold is 120 px.
     */
    private static final float PULL_DISTANCE_DP = 60f;
    private final T refreshableView;
    private final TextView header;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing = false;
    /**
     * Y of the DOWN that started a pull, or -1 when the gesture did not start at the top;
     * onTouchEvent ignores events while it is negative.
     */
    private float downY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 20, 0, 20);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The header is added before the refreshable view, so it sits above it in the vertical
        // layout. createRefreshableView is called from this constructor, before the subclass's own
        // fields are initialised.
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its very top, so a pull down means refresh.
     */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Whoever handles onRefresh has to call this; until then every pull is ignored and the header
     * keeps showing "Loading...".
     */
    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a gesture whose DOWN lands while the view is at its top can become a pull.
                downY = isReadyForPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting the first downward move takes the rest of the gesture away from the
                // child. Upward moves, and moves after the child has scrolled away from its top,
                // stay with the child.
                return downY >= 0 && event.getY() - downY > 0 && isReadyForPull();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing || downY < 0) {
            return false;
        }
        float pulled = event.getY() - downY;
        // At density 1.5 the threshold is 90 px, so a pull of 100 px shows "Release to refresh".
        boolean farEnough = pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging back above the starting point hides the header again.
                header.setVisibility(pulled > 0 ? VISIBLE : GONE);
                header.setText(farEnough ? "Release to refresh" : "Pull to refresh");
                return true;
            case MotionEvent.ACTION_UP:
                downY = -1;
                if (farEnough) {
                    refreshing = true;
                    header.setText("Loading...");
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    header.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never refreshes.
                downY = -1;
                header.setVisibility(GONE);
                return true;
        }
        return true;
    }
}
