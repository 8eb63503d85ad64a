/*
 * Hosts several BaseFragments in one container and switches between them through tab views whose
 * ids are the map keys. The subclass fills the map and returns the container id from
 * onCreateFragments, which setContentView calls. The current fragment is whichever tab view is
 * selected or, for a key with no view, whichever fragment is visible. Clicks, header buttons and
 * back presses go to that fragment first and fall back to NavigateActivity. Menu events go only to
 * the fragment. Selections, data changes and activity results go to the activity and then to the
 * fragment.
 */
package com.renmera.store.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.renmera.store.R;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;

import java.util.HashMap;
import java.util.Map;

public abstract class FragmentsActivity extends NavigateActivity {
	/**
	 * Keyed by tab view id; setContentView skips key 0 when wiring listeners. HashMap iteration
	 * order is unspecified, so setup and lookup do not follow insertion order.
	 */
	private Map<Integer,BaseFragment> fragmentMap = new HashMap<>();
	private int fragment_contain_id = 0;
	protected abstract int onCreateFragments(Map<Integer,BaseFragment> fragmentMap);

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// Runs after super.setContentView so that findViewById can reach the tab views.
		fragment_contain_id = onCreateFragments(fragmentMap);
		for (Integer i : fragmentMap.keySet()) {
			BaseFragment fragment = fragmentMap.get(i);
				// Every fragment is committed into the same container in turn, each on the back
				// stack, so the last one iterated replaces the others.
				getFragmentManager().beginTransaction().addToBackStack(null).replace(fragment_contain_id, fragment).commit();
			if (i != 0) {
				View view = findViewById(i);
				if (view != null) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The clicked view's id is the same key the listener was registered
							// under.
							setCurrentFragment(fragmentMap.get(v.getId()));
						}
					});
				}
			}
		}
	}

	protected void refreshTip() {

	}

	/**
	 * Walks every tab: the matching tab is selected and its fragment placed in the container,
	 * while other tabs are deselected and their fragments receive onPause. Tapping the tab that is
	 * already selected only calls refresh and returns at once, skipping later tabs and refreshTip.
	 */
	protected void setCurrentFragment(BaseFragment newFragment) {
		BaseFragment fragment;
		for (Integer i : fragmentMap.keySet()) {
			View view = findViewById(i);
			if (view == null) {
				continue;
			}
			fragment = fragmentMap.get(i);
			if (fragment == newFragment) {
				if (view.isSelected()) {
					view.setSelected(true);
					newFragment.refresh();
					return;
				}

				view.setSelected(true);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				BaseFragment contain = getCurrentFragment();
				ft.replace(fragment_contain_id, contain);
				ft.commit();

				String title = contain.getTitle();
				// Falls back to the empty-string resource when the fragment supplies no title.
				if (Api.isNullOrEmpty(title)) {
					title = getString(R.string.empty);
				}
				setTitle(title);
				refreshHeader();
			} else {
				fragment.onPause();
				view.setSelected(false);
			}

		}
		// commit() is asynchronous, so refreshTip is posted 100 ms later instead of being called
		// directly.
		getRootView().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshTip();
			}
		}, 100);
	}

	protected abstract int getTabButtonsId();

	@Override
	protected void onDataChanged() {
		super.onDataChanged();
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.onDataChanged();
		}
	}

	@Override
	public void onClick(View v) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment == null) {
			return;
		}
		// True means the fragment's stack handled the view, so NavigateActivity.onClick is
		// skipped; with no current fragment the click goes nowhere.
		if (fragment.onClick(v)) {
			return;
		}
		super.onClick(v);
	}

	@Override
	public void onSelect(View v) {
		super.onSelect(v);
		BaseFragment fragment = getCurrentFragment();
		if (fragment == null) {
			return;
		}
		if (fragment.onSelect(v)) {
			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment == null) {
			return false;
		}
		// Returns true so the menu is shown, whatever the fragment's own result.
		fragment.onPrepareOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment == null) {
			return false;
		}
		return fragment.onOptionsItemSelected(item);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment == null) {
			return false;
		}
		return fragment.onContextItemSelected(item);
	}
	/**
	 * Checks keys in map order. A key whose view exists counts only if that view is selected, and
	 * a key with no view counts if its fragment is visible. Returns null when neither holds for
	 * any key.
	 */
	protected BaseFragment getCurrentFragment() {
		for (Integer i : fragmentMap.keySet()) {
			View view = findViewById(i);
			if (view != null) {
				if (view.isSelected()) {
					return fragmentMap.get(i);
				}
			} else {
				BaseFragment fragment = fragmentMap.get(i);
				if (fragment.isVisible()) {
					return fragment;
				}
			}
		}
		return null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public HeaderView.MenuButtonInfo getLeftMenu() {
		BaseFragment fragment = getCurrentFragment();
		HeaderView.MenuButtonInfo rc = null;
		if (fragment != null) {
			rc = fragment.getLeftMenu();
		}
		if (rc != null) {
			return rc;
		}
		// When no fragment supplies a left button and the activity is forced full screen, a fixed
		// button info replaces the superclass default.
		if (isForceFullScreen()) {
			return new HeaderView.MenuButtonInfo(R.raw.fanhui, 25.0F, "返回");
		} else {
			return super.getLeftMenu();
		}

	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		BaseFragment fragment = getCurrentFragment();
		HeaderView.MenuButtonInfo rc = null;
		if (fragment != null) {
			rc = fragment.getRightMenu();
		}
		if (rc != null) {
			return rc;
		}

		return super.getRightMenu();
	}

	@Override
	public boolean onLeftMenuClick() {
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			if (fragment.onLeftMenuClick()) {
				return true;
			}
		}
		return super.onLeftMenuClick();
	}
	@Override
	public boolean onRightMenuClick() {
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			if (fragment.onRightMenuClick()) {
				return true;
			}
		}
		return super.onRightMenuClick();
	}

	@Override
	public boolean onBackspace() {
		BaseFragment fragment = getCurrentFragment();

		if (fragment != null && fragment.onBackspace()) {
			return true;
		}

		return super.onBackspace();
	}

	/**
	 * GONE frees the tab bar's space for the content, and refreshHeader updates the header to
	 * match. Does nothing when there is no tab bar id or view.
	 */
	public void setFullScreen(boolean yes) {
		int i = getTabButtonsId();
		if (i == 0) {
			return;
		}
		View vFooter = findViewById(i);
		if (vFooter == null) {
			return;
		}
		vFooter.setVisibility(yes ? View.GONE : View.VISIBLE);
		refreshHeader();
	}
	/**
	 * Having no tab bar id or view counts as full screen, since there is nothing to hide or show.
	 */
	public boolean isFullScreen() {
		int i = getTabButtonsId();
		if (i == 0) {
			return true;
		}
		View vFooter = findViewById(i);
		if (vFooter == null) {
			return true;
		}
		return vFooter.getVisibility() == View.GONE;
	}

}
