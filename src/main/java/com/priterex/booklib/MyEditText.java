/*
 * A text field using the application's font and size with taller lines, applied by every
 * constructor after the base view initialises.
 */
package com.priterex.booklib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText
        extends
            EditText {

    void Init(Context context)
    {
        // The application context must be a GlobalApp for the cast to succeed.
        GlobalApp GApp = (GlobalApp)context.getApplicationContext();
        setTypeface( GApp.GetFont());
        setTextSize( GApp.GetSize());
        // Zero extra pixels and a 1.4 multiplier: a 20 px line becomes 28 px.
        setLineSpacing(0,1.4f);
    }

    public MyEditText(Context context) {

        super(context);
        Init( context);

    }

    public MyEditText(Context context, AttributeSet attrs) {

        super(context, attrs);
        Init( context);

    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        Init( context);

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText( text, type);
    }

}
