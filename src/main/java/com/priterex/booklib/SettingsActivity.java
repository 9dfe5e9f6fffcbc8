package com.priterex.booklib;

import android.os.Bundle;

/**
 * Hosts SettingsFragment; MainPageActivity rebuilds its menu when this returns.
 */
public class SettingsActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(MyGetResources().getString(R.string.menu_settings));
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
