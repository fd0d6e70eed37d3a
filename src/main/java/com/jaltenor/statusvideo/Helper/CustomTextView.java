/*
 * A plain TextView subclass whose one constructor is the one layout inflation calls with the XML
 * attributes.
 */
package com.jaltenor.statusvideo.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The TextView the layouts name. */
public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
