/*
 * Turns each child of a ViewGroup into one segment of a single-choice button bar. Each child gets
 * a click listener, and choosing a segment repaints every child with a left, center or right
 * background in its selected or normal state, then reports the index to the subclass. The
 * constructor registers the children in order and then applies the initial selection. So
 * onSelectChanged fires once during construction, before any subclass field initializer or
 * constructor body has run.
 */
package com.pelvorio.comm.ui.view;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvorio.common.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SegmentControl {
	List<View> buttons = new ArrayList<View>();
	int current = 0;

	public SegmentControl(ViewGroup vg, int sel) {
		for (int i = 0; i < vg.getChildCount(); ++i) {
			addItem(vg.getChildAt(i));
		}

		// current is set before selectSegment, so during the constructor's callback
		// getSelectedItem already returns sel.
		current = sel;
		selectSegment(current);
	}

	private void addItem(View v) {
		buttons.add(v);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				// View keeps Object identity equality, so indexOf yields the clicked child's
				// position in the order it had in the ViewGroup at construction.
				selectSegment(buttons.indexOf(clicked));
			}
		});
	}

	private void selectSegment(int index) {
		for (int i = 0; i < buttons.size(); i++) {
			View v = buttons.get(i);
			if (index == i) {
				// The first and last positions get end-piece backgrounds. With a single child, i
				// == 0 matches first, so it gets the left drawable. Example with three children
				// and index 1: child 0 gets left normal, child 1 center selected, child 2 right
				// normal.
				if (i == 0) {
					// Devices below API 12 get separate end-piece drawables.
					if (Build.VERSION.SDK_INT < 12)
						v.setBackgroundResource(R.drawable.background_segment_button_left_selected_less_v12);
					else
						v.setBackgroundResource(R.drawable.background_segment_button_left_selected);
				} else if (i == buttons.size() - 1) {
					if (Build.VERSION.SDK_INT < 12)
						v.setBackgroundResource(R.drawable.background_segment_button_right_selected_less_v12);
					else
						v.setBackgroundResource(R.drawable.background_segment_button_right_selected);
				} else
					v.setBackgroundResource(R.drawable.background_segment_button_center_selected);
				((Button) v).setTextColor(Color.WHITE);
			} else {
				if (i == 0) {
					if (Build.VERSION.SDK_INT < 12)
						v.setBackgroundResource(R.drawable.background_segment_button_left_normal_less_v12);
					else
						v.setBackgroundResource(R.drawable.background_segment_button_left);
				} else if (i == buttons.size() - 1) {
					if (Build.VERSION.SDK_INT < 12)
						v.setBackgroundResource(R.drawable.background_segment_button_right_normal_less_v12);
					else
						v.setBackgroundResource(R.drawable.background_segment_button_right);
				} else
					v.setBackgroundResource(R.drawable.background_segment_button_center);
				((Button) v).setTextColor(Color.BLACK);
			}
		}

		// The callback runs before current changes, so inside it getSelectedItem still returns the
		// previous index.
		onSelectChanged(index);
		current = index;
	}

	protected abstract void onSelectChanged(int index);

	public int getSelectedItem() {
		return current;
	}
}
