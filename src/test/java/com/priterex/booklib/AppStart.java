package com.priterex.booklib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): runs the app as Android would, from the launcher through the splash to the
 * main page, prints its title and menu and saves target/main-page.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		stubs.UpdateServer server = UpdateStub.start();
		try {
			android.app.Activity splash = Host.launch();
			System.out.println("Splash: " + splash.getClass().getSimpleName());
			Host.idle(4500);
			MainPageActivity main = Host.next(splash);
			ListView list = (ListView) main.findViewById(android.R.id.list);
			Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
			Host.idle(1500);
			System.out.println("Title: " + main.getTitle());
			ListAdapter a = list.getAdapter();
			for (int i = 0; i < a.getCount(); i++)
				System.out.println("  " + a.getItem(i));
			View root = main.getWindow().getDecorView();
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream("target/main-page.png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/main-page.png");
		} finally {
			server.stop();
		}
	}
}
