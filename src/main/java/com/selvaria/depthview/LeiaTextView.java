/*
 * Marked deprecated, it adds nothing of its own: each of its three constructors only passes its
 * arguments on to the matching AntialiasingTextView constructor.
 */
package com.selvaria.depthview;

import android.content.Context;
import android.util.AttributeSet;

@Deprecated
public class LeiaTextView extends AntialiasingTextView {
    public LeiaTextView(Context context) {
        super(context);
    }

    public LeiaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeiaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
