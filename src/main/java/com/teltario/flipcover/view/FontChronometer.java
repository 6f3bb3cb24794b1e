/*
 * A Chronometer that applies the typeface chosen by its layout attributes through TypefaceUtil and
 * shows the elapsed time with no extra text.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.teltario.flipcover.util.TypefaceUtil;

public class FontChronometer extends Chronometer
{
    public FontChronometer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypefaceUtil.setTypeface(context, attrs, this);
        // The format "%s" holds only the elapsed-time placeholder, so no prefix or suffix appears
        // around the time.
        setFormat("%s");
    }

    public FontChronometer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypefaceUtil.setTypeface(context, attrs, this);
        setFormat("%s");
    }
}
