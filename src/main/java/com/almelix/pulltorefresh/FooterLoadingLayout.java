package com.almelix.pulltorefresh;

import android.content.Context;

/**
 * 上拉加载更多的Footer布局
 */
public class FooterLoadingLayout extends LoadingLayout {

	public FooterLoadingLayout(Context context) {
		super(context);
	}

	@Override
	protected CharSequence getStateText(State state) {
		switch (state) {
		case RELEASE_TO_REFRESH:
			return "松开后加载";
		case REFRESHING:
			return "正在加载...";
		case NO_MORE_DATA:
			return "没有更多数据了";
		default:
			return "上拉可以加载更多";
		}
	}
}
