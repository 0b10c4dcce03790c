/*
 * A FrameLayout that paints a scrim drawable over the system-window insets along its four edges,
 * on top of its children. The drawable comes from styled attributes; fitSystemWindows records the
 * insets, enables drawing and schedules a redraw, and draw then fills the top, bottom, left and
 * right bands. The drawable's callback is set only while the view is attached to a window.
 */
package com.renlavik.radiopetrecere2016;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    private OnInsetsCallback insetsCallback;
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }
    
    /**
     * Takes the scrim from index 0 of the styleable and recycles the TypedArray. Drawing stays off
     * until fitSystemWindows turns it on when a scrim exists.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) return;
		scrim = a.getDrawable(0);
		a.recycle();
		setWillNotDraw(true);
	}

    @Override
    public void draw(Canvas canvas)
	{
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		// Nothing is painted until fitSystemWindows has supplied insets.
		if ((insets != null) && (scrim != null))
		{
			final int sc = canvas.save();
			// Offsets by the scroll position so the bands stay on the visible edges;
			// restoreToCount undoes the translation.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			tempRect.set(0, 0, width, insets.top);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			// Right
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

    @Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Copies the rect, then returns true, which consumes the insets so children do not receive
		// them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

    @Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The callback lets the drawable invalidate this view; it is cleared on detach so the
		// drawable holds no reference to a detached view.
		if (scrim != null) scrim.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrim != null) scrim.setCallback(null);
	}
	
	public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) { insetsCallback = onInsetsCallback; }

    public static interface OnInsetsCallback
	{
	}
}
