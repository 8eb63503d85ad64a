/*
 * Wraps a ScrollView in the pull-to-refresh base and decides from its scroll offset when pull-down
 * and pull-up are allowed. The list is at the top when the scroll offset is 0, and at the bottom
 * when the offset has covered the content height minus this wrapper's height.
 */
package com.almelix.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 提供了针对ScrollView的一系列操作
 * 
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		this(context, null);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPullLoadEnabled(true);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected ScrollView createRefreshableView(Context context) {
		ScrollView result;
		// An existing first child is reused as it stands, and only a newly created ScrollView is
		// passed to addRefreshableView.
		if (getChildCount() > 0) {
			result = (ScrollView) getChildAt(0);
		} else {
			result = new ScrollView(context);
			addRefreshableView(context, result);
		}
		return result;
	}

	@Override
	protected boolean isReadyForPullDown(float currentY) {
		final ScrollView refreshableView = getRefreshableView();
		return refreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullUp(float currentY) {
		final ScrollView refreshableView = getRefreshableView();
		final View scrollViewChild = refreshableView.getChildAt(0);

		// Example: content 1500px tall in a 500px wrapper is ready once scrollY reaches 1000;
		// without a content child pull-up is never ready.
		if (null != scrollViewChild) {
			return getRefreshableView().getScrollY() >= (scrollViewChild.getHeight() - getHeight());
		}

		return false;
	}

}
