/*
 * Text view that draws its text in a bold face loaded from a bundled font asset. The font applies
 * whether the view is built in code or inflated from a layout. Each of the three constructors
 * loads the asset again and applies it with the BOLD style.
 */
package com.obtenor.project.loadcell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class WeightTextView extends AppCompatTextView {

	public WeightTextView(Context context) {
		super(context);
		Typeface customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/AdobeGothicStd-Bold.otf");
		setTypeface(customTypeFace, Typeface.BOLD);
	}

	public WeightTextView(Context context, AttributeSet attr) {
		super(context, attr);
		Typeface customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/AdobeGothicStd-Bold.otf");
		setTypeface(customTypeFace, Typeface.BOLD);
	}

	public WeightTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		Typeface customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/AdobeGothicStd-Bold.otf");
		setTypeface(customTypeFace, Typeface.BOLD);
	}
	
	/**
	 * Drawing is left wholly to the parent class, so the override adds no behaviour.
	 */
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}  
}
