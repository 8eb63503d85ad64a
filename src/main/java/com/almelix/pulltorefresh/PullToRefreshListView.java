/*
 * Wraps a ListView in the pull-to-refresh base and tells it when the list is at its top or bottom,
 * so pull-down and pull-up gestures are only taken there. It registers itself as the list's scroll
 * listener and passes every event on to a listener the caller sets here. When scroll loading is
 * enabled, it adds a footer to the list and starts loading once scrolling stops or flings at the
 * last item. Setting that footer to NO_MORE_DATA stops further automatic loads until
 * onPullUpRefreshComplete resets it.
 */
package com.almelix.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * 提供了针对ListView的一系列操作
 * 
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	/** 加载更多Footer布局 */
	private LoadingLayout mLoadMoreFooterLayout;

	/**
	 * Caller's listener, kept apart because the inner ListView's own scroll listener is always
	 * this object.
	 */
	private AbsListView.OnScrollListener mScrollListener;

	public PullToRefreshListView(Context context) {
		super(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		// Only the constructors that take attributes turn pull-load on here.
		super(context, attrs);
		setPullLoadEnabled(true);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPullLoadEnabled(true);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected ListView createRefreshableView(Context context) {
		ListView lv;
		// Reuses a ListView already placed as the first child, for example one inflated from
		// layout XML; otherwise a new list is created.
		if (getChildCount() > 0) {
			lv = (ListView) getChildAt(0);
		} else {
			lv = new ListView(context);
		}
		// Without this, onScrollStateChanged never runs and scroll-triggered loading never starts.
		lv.setOnScrollListener(this);
		return lv;
	}

	public void setHasMoreData(boolean hasMoreData) {
		
		// Only false is acted on; passing true changes no state here.
		if (!hasMoreData) {
			if (null != mLoadMoreFooterLayout) {
				mLoadMoreFooterLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
			}

			// With scroll loading on, this returns the same footer as above, so setting it twice
			// is harmless.
			LoadingLayout footerLoadingLayout = getFooterLoadingLayout();
			if (null != footerLoadingLayout) {
				footerLoadingLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
			}
		}
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	protected boolean isReadyForPullUp(float currentY) {
		return isLastItemVisible();
	}

	@Override
	protected boolean isReadyForPullDown(float currentY) {
		return isFirstItemVisible();
	}

	@Override
	protected void startLoading() {
		super.startLoading();
		
		if (null != mLoadMoreFooterLayout) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.REFRESHING);
		}
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		
		if (null != mLoadMoreFooterLayout) {
			mLoadMoreFooterLayout.setState(ILoadingLayout.State.RESET);
		}
	}
	
	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);
		
		// The footer is created and attached once, and is not selectable; disabling only hides it,
		// so enabling again reuses the same view.
		if (scrollLoadEnabled) {
			if (null == mLoadMoreFooterLayout) {
				mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());
				getRefreshableView().addFooterView(mLoadMoreFooterLayout, null, false);
			}
			mLoadMoreFooterLayout.show(true);
		} else {
			if (null != mLoadMoreFooterLayout) {
				mLoadMoreFooterLayout.show(false);
			}
		}
	}
	
	@Override
	public LoadingLayout getFooterLoadingLayout() {
		// Which footer callers see depends on the scroll-load mode.
		if (isScrollLoadEnabled()) {
			return mLoadMoreFooterLayout;
		}
		return super.getFooterLoadingLayout();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动时到了最底部也触发加载更多
		if (isScrollLoadEnabled() && hasMoreData()) {
			// Example: the list is flung to the end, the state becomes FLING, the last item is in
			// view and the footer is not NO_MORE_DATA, so loading starts without a pull.
			if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING) {
				if (isReadyForPullUp(0)) {
					startLoading();
				}
			}
		}

		// Forwarded after the auto-load check, so the caller sees the state change after loading
		// may already have begun.
		if (null != mScrollListener) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (null != mScrollListener) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * A missing footer counts as having more data; only a footer in NO_MORE_DATA reports none.
	 */
	private boolean hasMoreData() {
		if (null != mLoadMoreFooterLayout
				&& mLoadMoreFooterLayout.getState() == ILoadingLayout.State.NO_MORE_DATA) {
			return false;
		}
		return true;
	}
	
	private boolean isFirstItemVisible() {
		final Adapter adapter = getRefreshableView().getAdapter();

		// A list with no adapter or no items counts as being at the top, so pull-down is always
		// allowed then.
		if (null == adapter || adapter.isEmpty()) {
			return true;

		} else {
			ListView lv = getRefreshableView();
			View mostTopChild;
			if (lv.getChildCount() > 0) {
				mostTopChild = lv.getChildAt(0);
			} else {
				mostTopChild = null;
			}

			if (null != mostTopChild) {
				// Checks only that the first attached child's top edge is not above the list's top
				// edge.
				return mostTopChild.getTop() >= 0;
			} else {
				return true;
			}
		}
	}

	private boolean isLastItemVisible() {
		final Adapter adapter = getRefreshableView().getAdapter();

		// Example: adapter count 20 gives lastItemPosition 19, so a last visible position of 18 or
		// 19 passes to the pixel check below.
		if (null == adapter || adapter.isEmpty()) {
			return true;
		} else {

			// The count is that of the adapter the ListView returns, which includes added footer
			// views such as the load-more footer.
			final int lastItemPosition = adapter.getCount() - 1;
			final int lastVisiblePosition = getRefreshableView().getLastVisiblePosition();

			if (lastVisiblePosition >= lastItemPosition - 1) {
				final int childIndex = lastVisiblePosition
						- getRefreshableView().getFirstVisiblePosition();
				final int childCount = getRefreshableView().getChildCount();
				// Clamped so the index never passes the last attached child.
				final int index = Math.min(childIndex, childCount - 1);
				final View lastVisibleChild = getRefreshableView().getChildAt(index);
				if (null != lastVisibleChild) {
					return lastVisibleChild.getBottom() <= getRefreshableView().getBottom();
				}
			}
		}
		return false;
	}
}
