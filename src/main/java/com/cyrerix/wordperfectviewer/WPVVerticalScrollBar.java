package com.cyrerix.wordperfectviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing vertically beside the page: progress 0 is at the top and the maximum at the
 * bottom. It lays out and draws the horizontal bar turned clockwise, and reports a touch or drag
 * as a change from the user.
 */
public class WPVVerticalScrollBar extends SeekBar
{
	private OnSeekBarChangeListener mListener;

	public WPVVerticalScrollBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas c)
	{
		c.rotate(90);
		c.translate(0, -getWidth());
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		// The thumb is placed along the turned bar, whose length is the height
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!isEnabled())
			return false;

		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		float y = Math.max(0, Math.min(event.getY() - getPaddingLeft(), length));

		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if(mListener != null)
				mListener.onStartTrackingTouch(this);
			// fall through: the touch sets the position too
		case MotionEvent.ACTION_MOVE:
			setProgress(Math.round(getMax() * y / length));
			if(mListener != null)
				mListener.onProgressChanged(this, getProgress(), true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if(mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}
}
