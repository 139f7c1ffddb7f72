/*
 * Starts MainActivity once on an empty install, waits for the bundled import and prints the title
 * bar and every row of the first page to standard output. It asserts nothing. It waits by queuing
 * a task behind the import on AsyncTask's serial executor, then idles the main looper so the list
 * is filled before it is read.
 */
package com.obvenor.islamjawab;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the app's host here, launches MainActivity on a fresh install, the
 * bundled articles are imported, and once that is done the title bar and first page are printed.
 * Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CountDownLatch imported = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(imported::countDown);
		// Waits without a time limit, unlike the bounded wait in MainActivityTest.
		imported.await();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println(((TextView) activity.findViewById(R.id.left_title)).getText() + "   " + ((TextView) activity.findViewById(R.id.right_title)).getText());
		ListView list = (ListView) activity.findViewById(R.id.list_article);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so nothing has to be laid out on screen.
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.description)).getText() + " | " + ((TextView) row.findViewById(R.id.date)).getText());
		}
	}
}
