/*
 * Compound button made of an SVG icon and an optional text label, configured from attributes in a
 * custom namespace. The two-argument constructor inflates a vertical or horizontal layout, or one
 * named by a layout attribute, then applies the background, colors, text size, text and icon. It
 * installs a touch listener that dims the icon or shows a focus background while pressed and
 * restores them on release or cancel. By default clicks go to the hosting BaseActivity's onClick,
 * or to the IStackActivity's stack when the clicked view has a tag. setSelected keeps icon and
 * label in step.
 */
package com.pelvorio.comm.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.IStackActivity;
import com.pelvorio.common.R;

public class SVGButton extends RelativeLayout {

	private SVGView imgView;
	private TextView textView;
	/**
	 * Opaque label colors for the selected and enabled states, read from the label's color list;
	 * when they are equal, touch release skips the selection-specific handling.
	 */
	int colorSelected = 0;
	int colorNotSelected = 0;
	private String svg_namespace = "http://schemas.pelvorio.com/svg";
	View.OnClickListener defaultClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() == null) {
				if (getContext() instanceof BaseActivity)
					((BaseActivity) getContext()).onClick(v);
			} else {
				if (getContext() instanceof IStackActivity)
					((IStackActivity) getContext()).getStack().doAction(v, (IStackActivity) getContext());
			}
		}
	};
	/**
	 * Last listener set through setOnClickListener; the touch listener compares it with
	 * defaultClickListener to tell whether a custom one is installed.
	 */
	View.OnClickListener clickListener = null;

	/**
	 * Nothing is inflated here, so imgView and textView stay null and setImageRawResource and
	 * setText return early.
	 */
	public SVGButton(Context context) {
		super(context, null);
	}

	@SuppressLint("ClickableViewAccessibility")
    public SVGButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attrs must be non-null here, because it is read without a check.
		boolean vertical = attrs.getAttributeBooleanValue(svg_namespace,
				"vertical", false);
		int id = attrs.getAttributeResourceValue(svg_namespace, "layout", 0);
		// A layout attribute of 0 means none was given, so the orientation picks the default
		// layout.
		if (id == 0) {
			id = vertical ? R.layout.button_with_icon_v
					: R.layout.button_with_icon_h;
		}
       
		// If inflation fails, the button is left without children, touch or click listeners.
		try {
	        LayoutInflater.from(context).inflate(id, this, true);
        } catch (Exception e) {
	        e.printStackTrace();
	        return;
        }
		setClickable(true);
		setFocusable(true);
			// The inflated layout must contain an SVGView with id imgview, because it is used
			// without a null check.
			imgView = (SVGView) findViewById(R.id.imgview);
			imgView.setClickable(false);
			imgView.setFocusable(false);

			int bg;
			// bg is captured by the touch listener to restore the background after a press.
			bg = attrs.getAttributeResourceValue(svg_namespace, "background", 0);

			if (bg != 0)
				imgView.setBackgroundResource(bg);
			textView = (TextView) findViewById(R.id.textview);
			if (textView != null) {
				textView.setClickable(false);
				textView.setFocusable(false);
				// A textColor given as a color resource becomes a state list shared by the label
				// and the icon tint.
				int clrRes=attrs.getAttributeResourceValue(svg_namespace, "textColor", 0);
				 if(clrRes!=0)
				 {
					 stateColors=getResources().getColorStateList(clrRes);
					 textView.setTextColor(stateColors);
					 imgView.setStateColors(stateColors);
				 }
				
				String size = attrs.getAttributeValue(svg_namespace, "textSize");
				if (size != null) {
					// The unit comes from the suffix: "14dip" and "14dp" set 14 dip, "12sp" sets
					// 12 sp, and a bare "16" uses setTextSize's default unit.
					if (size.endsWith("dip"))
						textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(size.substring(0, size.length() - 3)));
					else if (size.endsWith("dp"))
						textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(size.substring(0, size.length() - 2)));
					else if (size.endsWith("sp"))
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size.substring(0, size.length() - 2)));
					else
						textView.setTextSize(Float.parseFloat(size));
				}

				// -2 marks the attribute as absent, so any color read here overrides the one set
				// from the resource.
				int c = attrs.getAttributeIntValue(svg_namespace, "textColor", -2);

				if (c != -2) {
					textView.setTextColor(c);
				}

				ColorStateList clist= textView.getTextColors();
				if(clist!=null)
				{
					// OR-ing with 0xFF000000 forces full opacity, e.g. 0x80FF0000 becomes
					// 0xFFFF0000; a state with no color yields 0, which becomes opaque black.
					colorSelected=clist.getColorForState(SELECTED_STATE_SET, 0)|0xFF000000;
					colorNotSelected=clist.getColorForState(ENABLED_STATE_SET, 0)|0xFF000000;
				}
								
				// A text resource wins over a literal string; with neither, the label is hidden.
				int txtid = attrs.getAttributeResourceValue(svg_namespace, "text", 0);
				if (txtid > 0) {
					textView.setText(txtid);
				} else {
					String str = attrs.getAttributeValue(svg_namespace, "text");
					if (str != null)
						textView.setText(str);
					else {
						textView.setVisibility(View.GONE);
					}
				}
			}

			// Kept in a field so the touch listener and later calls can re-render the same icon.
			svg_res = attrs.getAttributeResourceValue(svg_namespace, "src", 0);

			if (svg_res != 0) {
				imgView.setImageRawResource(svg_res, null);
			}
		

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int act = event.getAction();
				switch (act) {
					case MotionEvent.ACTION_DOWN: {
						// On a transparent background the icon is redrawn at alpha 80; otherwise
						// the background becomes svg_focus. The label keeps its RGB at alpha 0x50,
						// e.g. 0xFF336699 becomes 0x50336699.
						if (bg == R.drawable.background_button_transparent) {
							imgView.setImageRawResource(svg_res, 80);
						} else
							imgView.setBackgroundResource(R.drawable.svg_focus);
						if (textView != null) {
							int c = textView.getCurrentTextColor();
							textView.setTextColor((c & 0x00ffffff) | 0x50000000);
						}

					}
					break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_HOVER_EXIT:
					case MotionEvent.ACTION_CANCEL:

					{
						// With distinct selected colors and a release inside the button, the
						// label color is left for the click to update. It is reset here only on
						// cancel, or on release when a custom click listener is installed.
						if (bg == R.drawable.background_button_transparent)
							imgView.setImageRawResource(svg_res, null);
						else
							imgView.setBackgroundResource(bg);
						if (colorNotSelected != colorSelected) {
							if (isContain(SVGButton.this, event.getRawX(), event.getRawY())) {
								if (act == MotionEvent.ACTION_CANCEL || (act == MotionEvent.ACTION_UP && clickListener != defaultClickListener))
									resetNormal();

								// Returning false lets the view's own touch handling run, so the
								// click still fires.
								return false;
							}
						}
						if (textView != null) {
							int c = textView.getCurrentTextColor();
							int newcolor=c;
							if (colorNotSelected != colorSelected) {
								if(isSelected())
									newcolor = colorSelected;
								else
									newcolor = colorNotSelected;

							}


							// Restores full alpha on the selected or unselected color, or on the
							// current color when the two are equal.
							textView.setTextColor((newcolor & 0x00ffffff) | 0xff000000);
						}
					}
				}
				// Always false, so View's pressed-state and click handling still see every event.
				return false;
			}
		});
		setOnClickListener(defaultClickListener);
	}
	/**
	 * defStyleAttr is ignored; this delegates to the attribute constructor.
	 */
	public SVGButton(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs);
	}

	 ColorStateList stateColors;


	/**
	 * Also records the listener so the touch handler can tell whether the default one is still
	 * installed.
	 */
	@Override
	public void setOnClickListener(@Nullable OnClickListener l) {
		super.setOnClickListener(l);
		clickListener=l;

	}

	@Override
	public void setSelected(boolean selected) {
		boolean isSel=isSelected();
		super.setSelected(selected);
		if (imgView != null)
			imgView.setSelected(selected);
		if (textView != null) {
			textView.setSelected(selected);
			// These colors stay 0 only when no text colors were read; the label color is then left
			// alone.
			if(selected && colorSelected!=0)
				textView.setTextColor(colorSelected);
			else if(!selected && colorNotSelected!=0)
				textView.setTextColor(colorNotSelected);
		}
	}


	/**
	 * Clears the icon's selection and shows the unselected label color without changing the
	 * button's own selected state.
	 */
	public void resetNormal() {
		imgView.setSelected(false);
		if (textView != null)
			textView.setTextColor(colorNotSelected);
	}

	/**
	 * Bounds are in screen coordinates and include both edges, to match the raw event coordinates.
	 */
	private boolean isContain(View view, float pointX, float pointY) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return pointX >= location[0] && pointX <= location[0] + view.getWidth() && pointY >= location[1] && pointY <= location[1] + view.getHeight();
	}

	int svg_res;

	/**
	 * A res_id of 0 hides the icon, and a negative width_dp keeps its width. The cast requires the
	 * icon's parent in the inflated layout to be a LinearLayout; 32 dp at density 2 sets 64 px.
	 */
	public void setImageRawResource(int res_id,float width_dp)
	{
		if(imgView==null)
			return;
		if(res_id==0) {
			imgView.setVisibility(View.GONE);
			return;
		}
		else
			imgView.setVisibility(View.VISIBLE);
		this.svg_res=res_id;
		imgView.setImageRawResource(res_id, null);
		if(width_dp>=0)
		{
			LinearLayout.LayoutParams imgVP = (LinearLayout.LayoutParams) imgView.getLayoutParams();
			imgVP.width= (int) dp2px(width_dp);
			imgView.setLayoutParams(imgVP);
		}
	}
	/**
	 * Uses density, so 24 dp at a scale of 3 gives 72 px.
	 */
	public float dp2px(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		return (dp * scale);
	}
	/**
	 * A null or empty string hides the label; any other text shows it.
	 */
	public void setText(String txt)
	{
		if(textView==null)
			return;
		textView.setText(txt);
		textView.setVisibility((txt==null||txt.length()==0)?View.GONE:View.VISIBLE);
	}

}
