/*
 * A TextView that loads a light font from the assets when built; if loading fails, the stack trace
 * is printed and the default typeface stays.
 */
package com.weather.live.today.channel.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewIos extends TextView {
	
	public TextViewIos(Context context, AttributeSet attrs) {
		super(context, attrs);
		setType(context);
	}
	
	private void setType(Context context){
		try {
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/lightfont.otf");  
	        setTypeface(tf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
