/*
 * Draws a red horizontal line at half the view height over part or all of the text, after the
 * normal TextView drawing. nStrikeStart and nStrikeLen select the character range, and both being
 * -1 means the whole text. The x positions come from measuring substrings with a separate Paint at
 * the view's text size, starting from x = 0.
 */
package com.pelvorio.comm.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class StrikeThroughTextView extends TextView {

	Paint paint = new Paint();
	public int nStrikeStart = -1;
	public int nStrikeLen = -1;
	public StrikeThroughTextView(Context context) {
		super(context);
		
	}

	public StrikeThroughTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrikeThroughTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Multiplies by scaledDensity, which includes the user's font scale, not only screen density.
	 */
	public float dp2px(float value)
    {
		return value * this.getResources().getDisplayMetrics().scaledDensity;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		String strTxt = this.getText().toString();
		
		// by default the whole text is struck through
		int nStart = nStrikeStart;
		int nLen = nStrikeLen;
		// Only the pair -1/-1 selects the whole text.
		if(nStart==-1 && nLen==-1)
		{
			nStart = 0;
			nLen = strTxt.length();
		}
			
		if(nLen>0){

			paint.setTextSize(this.getTextSize());
			
			// Example: text "abcdef", start 2, length 3. The line runs from the width of "ab" to
			// that plus the width of "cde".
			float InitialOffset = paint.measureText(strTxt.substring(0, nStart).toString());
			
			float StrikeLen = paint.measureText(strTxt.substring(nStart, nStart+nLen).toString());
			
			paint.setColor(this.getStrokeColor());
			paint.setColor(Color.RED);
			paint.setStrokeWidth(2.0f);
			canvas.drawLine(InitialOffset, this.getHeight()/2, InitialOffset + StrikeLen, this.getHeight()/2, paint);
		}
	}
	
	int getStrokeColor(){ return Color.RED; }

}
