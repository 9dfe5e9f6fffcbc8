/*
 * Shared screen behaviour for the app's activities: the action-bar title gets the app font and
 * scrolls as a marquee, layout runs right to left where the platform allows, and search-view text
 * filters the list adapter given through setAdapter. Title styling runs on each view inflation and
 * again shortly after each configuration change; collapsing the search item clears the filter.
 */
package com.priterex.booklib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MyActivity
        extends
            ActionBarActivity
        implements
            SearchView.OnQueryTextListener,
            MenuItemCompat.OnActionExpandListener {

    /**
     * Must be called before the search view delivers text, since the query and collapse callbacks
     * filter this adapter directly.
     */
    public void setAdapter(ArrayAdapter<?> MyListAdapter) {
        this.MyListAdapter = MyListAdapter;
    }

    ArrayAdapter<?> MyListAdapter;

    protected MenuItem searchMenuItem = null;
    boolean IsRTL = false;

    /**
     * Builds a fresh wrapper on each call, tying the app's parameter overrides to the package's
     * raw resources; see MyResources.getString.
     */
    public MyResources MyGetResources(){
        MyResources Res = new MyResources();
        Res.App = getApp();
        Res.PackageName = getPackageName();
        Res.res = super.getResources();
        return Res;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        // Inflation calls this once per view, so the title is restyled repeatedly; a failure while
        // setting RTL is printed and inflation still proceeds.
        setActionBarTitleStyle();

        try {

            forceRTLIfSupported();

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Restyles the title 200 ms later, once the framework has handled the new configuration.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                setActionBarTitleStyle();
            }
        }, 200);
    }

    private void setActionBarTitleStyle()
    {
        // Newer platforms expose the native title view only by name, so its id is looked up at run
        // time; 0 means not found and styling is skipped.
        int titleId = 0;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            titleId = getResources()
                .getIdentifier("action_bar_title", "id", "android");
        else
            titleId = R.id.action_bar_title;

        if (titleId > 0)
        {
            TextView titleTextView = (TextView) getWindow().findViewById(titleId);

            if (titleTextView != null)
            {
                titleTextView.setTypeface( getApp().GetFont());
                titleTextView.setEllipsize( TextUtils.TruncateAt.MARQUEE);
                // A marquee only scrolls when the view is single-line, focused and selected; a
                // repeat limit of -1 scrolls forever.
                titleTextView.setFocusable( true);
                titleTextView.requestFocus();
                titleTextView.setSingleLine( true);
                titleTextView.setSelected( true);
                titleTextView.setMarqueeRepeatLimit( -1);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            IsRTL = true;
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle( title);
        try {
            // If there is no support action bar, the exception is printed and only the window
            // title is set.
            getSupportActionBar().setTitle( title);
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    public GlobalApp getApp()
    {
        return (GlobalApp)getApplication();
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        MyListAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning true marks the submit as handled, so the search view takes no default action.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if ( item.getItemId() == R.id.search )
        {
            // An empty filter string brings every row back.
            MyListAdapter.getFilter().filter("");
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if ( item.getItemId() == R.id.search )
            return true;
        return false;
    }
}
