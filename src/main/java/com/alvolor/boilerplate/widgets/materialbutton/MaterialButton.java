/*
 * An AppCompatButton whose only addition is setIcon; both constructors just pass through, so
 * styling and inflation work exactly as for AppCompatButton.
 */
package com.alvolor.boilerplate.widgets.materialbutton;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button with an icon before its text.
 */
public class MaterialButton extends AppCompatButton {

    public MaterialButton(Context context) {
        super(context);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The 0 arguments clear the top, right and bottom drawables, and an iconResId of 0 removes the
     * left icon too.
     */
    public void setIcon(int iconResId) {
        setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
    }
}
