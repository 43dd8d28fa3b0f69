/*
 * A plain subclass of android.widget.Button with the three standard view constructors; layout
 * inflation uses the two-argument one.
 */
package ru.fenriria.v2f.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's button, as the layouts inflate it.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
