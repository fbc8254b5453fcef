/*
 * Draws a row of page dots, one per page, with the current page's dot drawn from a second
 * drawable. setParameters supplies the drawables and gap, and initScreen the count and current
 * page; nothing shows until both have run. Size and spacing come from the other-dot drawable
 * alone.
 */
package com.zenlanor.cma.clauncher.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 预览页的页码指示器：每页一个圆点，当前页用另一个图片
 */
public class ScreenNumView extends View {
	private int mCount;
	private int mCurrent;
	private int mGap;
	private Drawable mOtherDot;
	private Drawable mCurrentDot;

	public ScreenNumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initScreen(int count, int current) {
		mCount = count;
		mCurrent = current;
		requestLayout();
		invalidate();
	}

	public void setParameters(int otherDotRes, int currentDotRes, int gap) {
		mOtherDot = getResources().getDrawable(otherDotRes);
		mCurrentDot = getResources().getDrawable(currentDotRes);
		mGap = gap;
		requestLayout();
		invalidate();
	}

	public void snapToPage(int page) {
		// Only redraws, since the dot count and the measured size stay the same.
		mCurrent = page;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		if (mOtherDot != null && mCount > 0) {
			// Example: 5 dots 10 px wide with a 6 px gap give 5*10 + 4*6 = 74 px.
			width = mCount * mOtherDot.getIntrinsicWidth() + (mCount - 1) * mGap;
			height = mOtherDot.getIntrinsicHeight();
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mOtherDot == null || mCurrentDot == null || mCount <= 0) {
			return;
		}
		int dotWidth = mOtherDot.getIntrinsicWidth();
		int dotHeight = mOtherDot.getIntrinsicHeight();
		// Centres the row: in a 100 px wide view, the 74 px row starts at (100 - 74) / 2 = 13.
		int left = (getWidth() - mCount * dotWidth - (mCount - 1) * mGap) / 2;
		int top = (getHeight() - dotHeight) / 2;
		for (int i = 0; i < mCount; i++) {
			// A current index outside 0..count-1 leaves every dot in the other style.
			Drawable dot = i == mCurrent ? mCurrentDot : mOtherDot;
			dot.setBounds(left, top, left + dotWidth, top + dotHeight);
			dot.draw(canvas);
			left += dotWidth + mGap;
		}
	}
}
