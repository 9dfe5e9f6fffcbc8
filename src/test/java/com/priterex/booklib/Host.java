package com.priterex.booklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Does the host's part for the tests and the start: launches screens and runs the main looper. */
class Host {
	static boolean waitUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		} while (System.currentTimeMillis() < end);
		return done.getAsBoolean();
	}

	static void idle(long millis) { waitUntil(() -> false, millis); }

	/** Starts the activity with its extras marshalled, as Android hands them on. */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the given one asked for, as Android would. */
	static <T extends Activity> T next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			return (T) start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The manifest's launcher activity, as the launcher starts it. */
	static Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Splash, then the main page once its menu is built and takes taps. */
	static MainPageActivity mainPage() {
		Activity splash = launch();
		splash.findViewById(R.id.ImageView1).performClick();
		MainPageActivity main = next(splash);
		// On a slow start the splash timer may have opened the page before the tap.
		while (shadowOf(splash).getNextStartedActivity() != null) ;
		while (shadowOf(splash).getNextStartedActivityForResult() != null) ;
		ListView list = (ListView) main.findViewById(android.R.id.list);
		if (!waitUntil(() -> list.getOnItemClickListener() != null && list.getAdapter().getCount() > 0, 20000))
			throw new AssertionError("main page menu not built");
		return main;
	}
}
