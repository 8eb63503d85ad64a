package com.almelix.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新和上拉加载更多的基类: a vertical LinearLayout holding a header LoadingLayout, the
 * refreshable view and a footer LoadingLayout. Header and footer sit outside the visible area
 * (negative padding) and are scrolled into view by pulling down at the top or up at the end.
 * Releasing past the row's height starts a refresh (OnRefreshListener.onPullDownToRefresh) or a
 * load (onPullUpToRefresh); the owner ends them with onPullDownRefreshComplete and
 * onPullUpRefreshComplete. Built from XML, a child 0 is handed to createRefreshableView after
 * inflation.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** pulled distance is divided by this */
	private static final float FRICTION = 2.5f;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private int mLayoutSize;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private ILoadingLayout.State mPullDownState = ILoadingLayout.State.RESET;
	private ILoadingLayout.State mPullUpState = ILoadingLayout.State.RESET;
	private final int mTouchSlop;
	private float mLastY;
	private boolean mIsBeingDragged = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Inflated views get their children later, so they are set up in onFinishInflate.
		if (attrs == null) {
			init(context);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (mRefreshableView == null) {
			init(getContext());
		}
	}

	private void init(Context context) {
		mRefreshableView = createRefreshableView(context);
		if (mRefreshableView.getParent() == null) {
			addRefreshableView(context, mRefreshableView);
		} else {
			mRefreshableView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		}

		mLayoutSize = LoadingLayout.getSize(context);
		mHeaderLayout = new LoadingLayout(context) {
			@Override
			protected CharSequence getStateText(ILoadingLayout.State state) {
				switch (state) {
				case RELEASE_TO_REFRESH:
					return "松开后刷新";
				case REFRESHING:
					return "正在刷新...";
				default:
					return "下拉可以刷新";
				}
			}
		};
		mFooterLayout = new FooterLoadingLayout(context);
		addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLayoutSize));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLayoutSize));
		setPadding(getPaddingLeft(), -mLayoutSize, getPaddingRight(), -mLayoutSize);
	}

	protected abstract T createRefreshableView(Context context);

	/** true when the refreshable view is at its top, so a pull down may start */
	protected abstract boolean isReadyForPullDown(float currentY);

	/** true when the refreshable view is at its end, so a pull up may start */
	protected abstract boolean isReadyForPullUp(float currentY);

	protected void addRefreshableView(Context context, T refreshableView) {
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mRefreshListener = listener;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/** loading starts by itself when the view is scrolled to its end (subclasses watch the scroll) */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	/** Starts a pull-up load unless one is running, and tells the listener. */
	protected void startLoading() {
		if (mPullUpState == ILoadingLayout.State.REFRESHING) {
			return;
		}
		mPullUpState = ILoadingLayout.State.REFRESHING;
		mFooterLayout.setState(ILoadingLayout.State.REFRESHING);
		if (null != mRefreshListener) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	private void startRefreshing() {
		mPullDownState = ILoadingLayout.State.REFRESHING;
		mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
		if (null != mRefreshListener) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	public void onPullDownRefreshComplete() {
		mPullDownState = ILoadingLayout.State.RESET;
		mHeaderLayout.setState(ILoadingLayout.State.RESET);
		if (getScrollY() < 0) {
			scrollTo(0, 0);
		}
	}

	public void onPullUpRefreshComplete() {
		mPullUpState = ILoadingLayout.State.RESET;
		mFooterLayout.setState(ILoadingLayout.State.RESET);
		if (getScrollY() > 0) {
			scrollTo(0, 0);
		}
	}

	private boolean canPullDown(float deltaY) {
		return getScrollY() < 0 || (getScrollY() == 0 && deltaY > 0 && isReadyForPullDown(deltaY));
	}

	private boolean canPullUp(float deltaY) {
		return getScrollY() > 0 || (getScrollY() == 0 && deltaY < 0 && mPullLoadEnabled && isReadyForPullUp(deltaY));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshableView == null) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mLastY;
			if (!mIsBeingDragged && Math.abs(deltaY) > mTouchSlop && (canPullDown(deltaY) || canPullUp(deltaY))) {
				mIsBeingDragged = true;
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshableView == null) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mLastY;
			mLastY = ev.getY();
			if (canPullDown(deltaY)) {
				pullHeader(deltaY / FRICTION);
				return true;
			}
			if (canPullUp(deltaY)) {
				pullFooter(deltaY / FRICTION);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			release();
			return true;
		}
		return false;
	}

	private void pullHeader(float delta) {
		int y = Math.min(0, getScrollY() - (int) delta);
		scrollTo(0, Math.max(y, -mLayoutSize * 3));
		if (mPullDownState != ILoadingLayout.State.REFRESHING) {
			mPullDownState = -y >= mLayoutSize ? ILoadingLayout.State.RELEASE_TO_REFRESH : ILoadingLayout.State.PULL_TO_REFRESH;
			mHeaderLayout.setState(mPullDownState);
		}
	}

	private void pullFooter(float delta) {
		int y = Math.max(0, getScrollY() - (int) delta);
		scrollTo(0, Math.min(y, mLayoutSize * 3));
		// With no more data the footer keeps saying so, and a release loads nothing.
		if (mPullUpState != ILoadingLayout.State.REFRESHING && mFooterLayout.getState() != ILoadingLayout.State.NO_MORE_DATA) {
			mPullUpState = y >= mLayoutSize ? ILoadingLayout.State.RELEASE_TO_REFRESH : ILoadingLayout.State.PULL_TO_REFRESH;
			mFooterLayout.setState(mPullUpState);
		}
	}

	/** On release: refresh or load when pulled far enough, keeping the row shown while it runs. */
	private void release() {
		if (getScrollY() < 0) {
			if (mPullDownState == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				startRefreshing();
			}
			if (mPullDownState == ILoadingLayout.State.REFRESHING) {
				scrollTo(0, -mLayoutSize);
			} else {
				mPullDownState = ILoadingLayout.State.RESET;
				mHeaderLayout.setState(ILoadingLayout.State.RESET);
				scrollTo(0, 0);
			}
		} else if (getScrollY() > 0) {
			if (mPullUpState == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				startLoading();
			}
			if (mPullUpState == ILoadingLayout.State.REFRESHING) {
				scrollTo(0, mLayoutSize);
			} else {
				if (mPullUpState != ILoadingLayout.State.RESET) {
					mPullUpState = ILoadingLayout.State.RESET;
					mFooterLayout.setState(ILoadingLayout.State.RESET);
				}
				scrollTo(0, 0);
			}
		}
	}
}
