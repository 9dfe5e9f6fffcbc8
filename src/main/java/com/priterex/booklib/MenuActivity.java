/*
 * Shows a portrait-only list screen whose title comes from the launching intent and whose rows and
 * click handling are supplied by MenuItems, filled once from the database.
 */
package com.priterex.booklib;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.priterex.booklib.db.MyDBHelper;

public class MenuActivity extends MyActivity {

    @Override
    protected void  onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.list_view);

        String Title = getIntent().getStringExtra("MenuTitle");
        // A literal MenuTitle extra wins; otherwise the MenuTitleID resource (default app_name) is
        // resolved through MyResources so app parameters can override its text.
        setTitle(Title != null ? Title : MyGetResources().getString(getIntent().getIntExtra("MenuTitleID", R.string.app_name)));

        ListView MainLV = (ListView)findViewById(android.R.id.list);

        MenuItems MyMenuItems = new MenuItems();

        MyDBHelper dbh = new MyDBHelper( this);

        MyMenuItems.InitMenu( dbh, this, false, false, MainLV);

        // The helper is closed as soon as InitMenu returns, so it serves only that call.
        dbh.close();

        MainLV.setOnItemClickListener( MyMenuItems.GetItemClick( this));
    }
}
