package api.pulltorefresh.internal;

import android.view.View;

/**
 * Interface that allows the {@link PullToRefreshBase} subclass to call methods
 * on the {@link AdapterView} or {@link ListView} it has embedded.
 */
public interface EmptyViewMethodAccessor {

	public abstract void setEmptyView(View emptyView);

	public abstract void setEmptyViewInternal(View emptyView);

}
