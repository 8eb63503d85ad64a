/*
 * ImageView that renders a raw SVG resource to a bitmap, optionally filled with a color from a
 * state list. Attributes may set that list (android textColor) and the source (custom src). Every
 * render goes through the three-argument setImageRawResource, which remembers the resource and
 * re-reads the SVG; setSelected re-renders so the fill can follow the selected state.
 */
package com.pelvorio.comm.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvorio.comm.utils.Logger;
import com.svgandroid.BitmapUtil;
import com.svgandroid.SVGBuilder;
import com.svgandroid.SVGParseException;

public class SVGView extends ImageView {
	 private String svg_namespace = "http://schemas.pelvorio.com/svg";
	 private String android_namespace ="http://schemas.android.com/apk/res/android";
	public SVGView(Context context) {
		this(context, null);
	}

	public SVGView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // attrs is null when the view is built in code, so both attribute reads are skipped.
        int clrRes=attrs!=null?attrs.getAttributeResourceValue(android_namespace, "textColor", 0):0;
        if(clrRes!=0)
        {
       	 stateColors= getResources().getColorStateList(clrRes);
        }
		
		if(attrs!=null)
			init(context, attrs);
	}
	 /**
	  * Set from attributes or by SVGButton via setStateColors; the one- and two-argument
	  * setImageRawResource render with it.
	  */
	 ColorStateList stateColors=null;
	void setStateColors(ColorStateList stateColors)
	{
		this.stateColors=stateColors;
	}
	/**
	 * Returns false and renders nothing when no src is given.
	 */
	protected boolean init(Context context, AttributeSet attrs) {
		svg_res=attrs.getAttributeResourceValue(svg_namespace, "src", 0);
		if(svg_res==0)
		{
			Logger.app_log("no svg src defined");
			return false;
		}
		
		 setImageRawResource(svg_res, 255,stateColors);
		return true;
	}
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Re-renders at full opacity, so an alpha set by an earlier call is dropped.
        setImageRawResource(svg_res, 255,stateColors);
    }

    int svg_res=0;
    public void setImageRawResource(int res_id)
    {
    	setImageRawResource(res_id, 255,stateColors);
    }

    public void setImageRawResource(int res_id,Integer alpha)
    {
		setImageRawResource(res_id, alpha,stateColors);
    }
	public void setImageRawResource(int res_id,Integer alpha,ColorStateList stateColors) {
		svg_res=res_id;
		try {
			SVGBuilder build;
			// A null alpha means fully opaque.
			if (alpha == null) alpha = 0xff;
			if(!isSelected() && alpha==255)
				build = new SVGBuilder().readFromResource(getResources(), svg_res).setOpacityFilter(alpha);
			else
				build = new SVGBuilder().readFromResource(getResources(), svg_res).setOpacityFilter(alpha);
			if(stateColors!=null)
			{
				int clr=stateColors.getDefaultColor();
				// The fill is the selected-state color when selected, falling back to the default
				// color; %h prints the int as hex, e.g. 0xFF336699 gives "#ff336699".
				build.fillString=String.format("#%h",isSelected()?stateColors.getColorForState(SELECTED_STATE_SET, clr):clr);
			}
			PictureDrawable dr = build.build().getDrawable();
			// An OutOfMemoryError while making the bitmap is swallowed and the previous image
			// stays.
			try {
				setImageBitmap(BitmapUtil.drawableToBitmap(dr));
			} catch (OutOfMemoryError err) {

			}
		} catch (SVGParseException e) {
			// Parse and other failures are only printed, leaving the current image in place.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
