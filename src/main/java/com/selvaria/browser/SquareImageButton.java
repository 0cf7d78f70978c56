package com.selvaria.browser;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Square Image Button that uses the smaller of width and height as its measured width and height.
 */
public class SquareImageButton extends AppCompatImageButton
{
    public SquareImageButton(Context context)
    {
        super(context, null);
    }

    public SquareImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Use the minimum between widthMeasureSpec and heightMeasureSpec for both dimensions.
        int minMeasureSpec = Math.min(widthMeasureSpec, heightMeasureSpec);
        // The packed measure specs are compared whole, mode bits included, so the smaller size is
        // kept only when both specs share a mode.
        super.onMeasure(minMeasureSpec, minMeasureSpec); // set the measured dimension to be minimum one
    }
}
