/*
 * Feeds a fixed number of pages to a pager, creating a MyWebFragment for each position on demand
 * and remembering which one the pager currently shows, so PageViewActivity can reach it.
 */
package com.priterex.booklib;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

class MyPageAdapter extends FragmentStatePagerAdapter {
    int PageCnt;
    PageViewActivity PageContext;

    private MyWebFragment mCurrentFragment;

    /**
     * Null until the pager first calls setPrimaryItem.
     */
    public MyWebFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            // Every page is a MyWebFragment, since getItem creates only those, so the cast holds.
            mCurrentFragment = ((MyWebFragment)object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public MyPageAdapter(FragmentManager fm, int Cnt, PageViewActivity pageContext) {
        super(fm);
        this.PageCnt = Cnt;
        this.PageContext = pageContext;
    }

    @Override
    public int getCount()
    {
        return PageCnt;
    }

    @Override
    public MyWebFragment getItem(int position)
    {
        return MyWebFragment.newInstance( position, PageContext );
    }

}
