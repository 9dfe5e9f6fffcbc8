package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always uses the app-wide font and text size.
 */
public class MyTextView
        extends
            TextView {

    /**
     * The context must belong to an app whose Application is GlobalApp, or the cast fails.
     */
    void Init(Context context)
    {
        GlobalApp GApp = (GlobalApp)context.getApplicationContext();
        setTypeface( GApp.GetFont());
        setTextSize( GApp.GetSize());
    }

    public MyTextView(Context context) {

        super(context);
        Init( context);

    }

    public MyTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        Init( context);

    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        Init( context);

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText( text, type);
    }

}
