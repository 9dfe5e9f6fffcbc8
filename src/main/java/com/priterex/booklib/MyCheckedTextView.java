/*
 * A checkable text row that, whichever constructor builds it, takes the application's font and
 * text size right after the base view is set up.
 */
package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class MyCheckedTextView
        extends
            CheckedTextView {

    void Init(Context context)
    {
        // Reads both settings from the application-wide GlobalApp, so every instance shares one
        // font and size; another application class would make the cast fail.
        GlobalApp GApp = (GlobalApp)context.getApplicationContext();
        setTypeface( GApp.GetFont());
        setTextSize( GApp.GetSize());
    }

    public MyCheckedTextView(Context context) {

        super(context);
        Init( context);

    }

    public MyCheckedTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        Init( context);

    }

    public MyCheckedTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        Init( context);

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText( text, type);
    }

}
