/*
 * A ViewPager whose swiping follows the swipeBetweenTabs setting. When the setting is off, both
 * touch handlers return false, so the pager neither takes nor intercepts gestures and its children
 * receive them.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cz.dorvezo.content.GuiContext;

public class ViewPager extends android.support.v4.view.ViewPager {


	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(GuiContext.instance().swipeBetweenTabs.get())
			return super.onTouchEvent(ev);
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(GuiContext.instance().swipeBetweenTabs.get())
			return super.onInterceptTouchEvent(ev);
		return false;
	}
}
