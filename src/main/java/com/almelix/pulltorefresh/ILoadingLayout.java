package com.almelix.pulltorefresh;

/**
 * 加载布局的状态接口
 */
public interface ILoadingLayout {
	enum State {
		/** idle, nothing pulled */
		RESET,
		/** pulled, but not far enough to refresh on release */
		PULL_TO_REFRESH,
		/** pulled far enough: releasing starts the refresh */
		RELEASE_TO_REFRESH,
		/** refreshing or loading */
		REFRESHING,
		/** nothing more to load */
		NO_MORE_DATA,
	}

	void setState(State state);

	State getState();
}
