/*
 * Shows a view in an undimmed dialog placed at absolute screen coordinates. The caller gets it
 * from getToolTipCommon, sets gravity and location, then calls show. show measures the content and
 * computes the window position from those values, so setters called after show don't move a dialog
 * already shown.
 */
package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A small message window that points at a place of the screen (a unit or a HUD button): above the
 * point (gravity 0) or below it (gravity 1), centred on it. A tap closes it.
 */
public class TooltipDialog extends Dialog {
	private final View content;
	private int gravity;
	/**
	 * Defaults to the screen's top-left corner when setLocation isn't called.
	 */
	private int[] location = {0, 0};

	private TooltipDialog(Activity activity, View content) {
		super(activity);
		this.content = content;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
		setCanceledOnTouchOutside(true);
		content.setOnClickListener(v -> dismiss());
	}

	public static TooltipDialog getToolTipCommon(Activity activity, View content) {
		return new TooltipDialog(activity, content);
	}

	/** 0: above the location, 1: below it. */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/** The point on the screen, {x, y}, that the tip points at. */
	public void setLocation(int[] location) {
		this.location = location;
	}

	public void setBackgroundColor(int color) {
		content.setBackgroundColor(color);
	}

	@Override
	public void show() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Limits the width to two thirds of the screen and leaves the height unbounded, so the
		// measured size fits the content before the window is placed.
		content.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels * 2 / 3, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = content.getMeasuredWidth();
		int height = content.getMeasuredHeight();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// Centres the tip on x, then keeps it on screen. Example: a 1080 px screen, width 300 and
		// x 1000 give 850, which is clamped to 780.
		lp.x = Math.max(0, Math.min(location[0] - width / 2, dm.widthPixels - width));
		// Gravity 0 puts the bottom edge at the point, and any other value puts the top edge
		// there. A negative y is raised to 0. Example: y 100, height 200 and gravity 0 give 0.
		lp.y = Math.max(0, gravity == 0 ? location[1] - height : location[1]);
		window.setAttributes(lp);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		super.show();
	}
}
