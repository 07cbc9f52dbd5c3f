/*
 * Lets a ListView scroll inside a scrolling parent. While the list has content that can still move
 * up or down, each touch it handles asks the parent not to intercept the gesture, so the list
 * keeps the scroll. A down event is also not intercepted when the last visible row ends exactly at
 * the list's bottom edge.
 */
package com.tallevio.cmobile.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

	public BottomSheetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Despite its name, this is the last visible child; it is null when there are no rows, and
		// then the default behaviour is used.
		View firstChild = getChildAt(getChildCount() - 1);
		if (firstChild == null) {
			return super.onInterceptTouchEvent(ev);
		}
		// This is the gap between the last row's bottom and the bottom of the visible area: 0
		// means the last row sits flush with the bottom edge.
		int rec = firstChild.getBottom() - (getHeight() + getScrollY());

		if (ev.getAction() == MotionEvent.ACTION_DOWN && rec == 0) {
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		//bloquea la scroview de scrollear el expandable si la listview puede scrollear
		if (canScrollVertically(this))
		{
			// Stops the parent from taking over the rest of the gesture. The flag applies to this
			// gesture only, so it is asked again on each event.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(ev);
	}

	public boolean canScrollVertically(AbsListView listView)
	{
		if (listView == null || listView.getChildCount() <= 0)
		{
			return false;
		}

		// Scrolling up is possible when the first row is off screen or only partly shown; for
		// example, a first child at top -12 counts.
		boolean canScrollUp = listView.getFirstVisiblePosition() != 0
				|| listView.getChildAt(0).getTop() != 0;

		// Scrolling down is possible when the adapter's last item is not visible, or when the last
		// row extends past the list's height.
		boolean canScrollDown = listView.getLastVisiblePosition() != listView.getCount() - 1
				|| listView.getChildAt(listView.getChildCount() - 1).getBottom() > listView.getHeight();

		if (canScrollUp || canScrollDown)
		{
			return true;
		}
		return false;
	}
}
