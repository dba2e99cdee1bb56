/*
 * Text view whose three constructors all call the empty init after the superclass constructor, so
 * setup placed in init runs however the view is created.
 */
package com.obberix.smb.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SubwayFont extends AppCompatTextView {


	public SubwayFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SubwayFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SubwayFont(Context context) {
		super(context);
		init();
	}

	public void init(){
	}

}
