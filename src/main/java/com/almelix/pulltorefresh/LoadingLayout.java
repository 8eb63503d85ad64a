package com.almelix.pulltorefresh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A header or footer row built in code: a small spinner, shown while REFRESHING, beside a text for
 * the current state. Subclasses give the texts.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	/** height of the row in dp */
	static final int SIZE_DP = 50;

	private State mState = State.RESET;
	private final LinearLayout mContainer;
	private final ProgressBar mProgressBar;
	private final TextView mTextView;

	public LoadingLayout(Context context) {
		super(context);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContainer.setGravity(Gravity.CENTER);
		mContainer.setMinimumHeight(getSize(context));
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setVisibility(View.GONE);
		mTextView = new TextView(context);
		mTextView.setPadding(getSize(context) / 5, 0, 0, 0);
		mContainer.addView(mProgressBar);
		mContainer.addView(mTextView);
		addView(mContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mTextView.setText(getStateText(mState));
	}

	static int getSize(Context context) {
		return (int) (SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** the text shown in the given state */
	protected abstract CharSequence getStateText(State state);

	@Override
	public void setState(State state) {
		mState = state;
		mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
		mTextView.setText(getStateText(state));
	}

	@Override
	public State getState() {
		return mState;
	}

	/** Hiding collapses the row to no height. */
	public void show(boolean show) {
		mContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
