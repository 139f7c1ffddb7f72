/*
 * Drives MainActivity under Robolectric against the app's provider, covering the first-run import,
 * paging, go-to-page, the category and search filters, row contents, opening an article, the menu
 * and the quit prompt. Most tests seed rows through the provider's add URI, start the activity,
 * and then read the right title, whose form is "Hal. page : first - last dari total". Clicks idle
 * the main looper so posted UI work finishes before any assertion. The import test instead holds
 * AsyncTask's serial executor to catch the progress dialog, then steps the looper to follow the
 * notification.
 */
package com.obvenor.islamjawab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by start. The controller is kept so that search can deliver new intents to the same
	 * running activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Adds n articles as UploadTask does: 1-25 Fiqih, 26-40 Akidah, 41-45 Akhlak Mulia. */
	private void seed(int n) {
		for (int i = 1; i <= n; i++) {
			// At n = 45 this gives 25 Fiqih, 15 Akidah and 5 Akhlak Mulia, the counts the category
			// dialog test expects.
			String category = i <= 25 ? "Fiqih" : i <= 40 ? "Akidah" : "Akhlak Mulia";
			// Values follow the add insert's column order: title, descriprion, content, category,
			// creator, pubdate and link. The summary carries a bold tag that the row is expected
			// to show as plain text.
			RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(DatabaseProvider.CONTENT_URI, "add"), null, null,
					new String[] {"Soal " + i, "<b>Ringkasan " + i + "</b>", "<p>Jawaban " + i + "</p>", category, "", "2012-06-01T08:00:00+07:00", null}, null);
		}
	}

	private void start() {
		// setup runs create, start and resume, so with seeded data the first page is listed when
		// it returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs whatever the click posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog clickForDialog(int id, String title) {
		click(id);
		// Takes the newest dialog, so this must follow directly the click that opens one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private int rows() {
		return ((ListView) activity.findViewById(R.id.list_article)).getAdapter().getCount();
	}

	private void search(String query) {
		// Delivers ACTION_SEARCH to the activity already running instead of starting a new one.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartImportsBundledArticles() throws Exception {
		// Holds the import back until the progress dialog has been seen.
		CountDownLatch gate = new CountDownLatch(1);
		// Queued first on the serial executor, this blocks every task behind it, so the import
		// that start queues cannot run and its progress dialog stays visible.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		start();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		gate.countDown();
		CountDownLatch imported = new CountDownLatch(1);
		// The serial executor runs tasks in order, so once this task runs the import task before
		// it has finished. The wait is bounded at 120 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(imported::countDown);
		assertTrue(imported.await(120, TimeUnit.SECONDS));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String last = "";
		// Runs posted main-thread tasks one at a time and reads notification 1 before each, so the
		// last text kept is the final progress message. The loop stops once the notification is
		// cancelled or nothing is queued.
		while (shadowOf(manager).getNotification(1) != null && !looper.isIdle()) {
			last = shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString();
			looper.runOneTask();
		}
		assertEquals("225 artikel berhasil diinstal", last);
		assertNull(shadowOf(manager).getNotification(1));

		// Advances the clock ten seconds so that any delayed main-thread work left by the import
		// runs before the dialog and list are checked.
		looper.idleFor(Duration.ofSeconds(10));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// 225 rows at 20 per page put rows 1 to 20 on page 1.
		assertEquals("Hal. 1 : 1 - 20 dari 225", text(R.id.right_title));
		assertEquals(20, rows());
	}

	@Test
	public void laterStartListsFirstPageAtOnce() {
		seed(45);
		start();
		// With rows already present no import runs, so no dialog was ever shown.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Hal. 1 : 1 - 20 dari 45", text(R.id.right_title));
		assertEquals("Kategori : SEMUA", text(R.id.left_title));
		assertEquals(20, rows());
	}

	@Test
	public void rowShowsTitleSummaryDateAndThumbnail() {
		seed(1);
		start();
		ListView list = (ListView) activity.findViewById(R.id.list_article);
		// A null convertView makes the adapter build a fresh row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Soal 1", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Ringkasan 1", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertEquals("1 Juni 2012", ((TextView) row.findViewById(R.id.date)).getText().toString());
		int thumb = shadowOf(((ImageView) row.findViewById(R.id.icon_thumb)).getDrawable()).getCreatedFromResId();
		// Any of thumb_1 to thumb_20 is accepted, so the test does not tie the row to one image.
		assertTrue(activity.getResources().getResourceEntryName(thumb).matches("thumb_([1-9]|1[0-9]|20)"));
	}

	@Test
	public void dateThatCannotBeReadIsShownAsItCame() {
		assertEquals("kemarin", DateFormat.parse("kemarin"));
	}

	@Test
	public void pagingStopsAtBothEnds() {
		seed(45);
		start();
		assertFalse(activity.findViewById(R.id.prev_btn).isEnabled());
		// 45 rows at 20 per page give three pages of 1-20, 21-40 and 41-45, so two clicks reach
		// the last page of 5 rows.
		click(R.id.next_btn);
		click(R.id.next_btn);
		assertEquals("Hal. 3 : 41 - 45 dari 45", text(R.id.right_title));
		assertEquals(5, rows());
		assertFalse(activity.findViewById(R.id.next_btn).isEnabled());
		// A click on the disabled next button must leave the page unchanged.
		click(R.id.next_btn);
		assertEquals("Hal. 3 : 41 - 45 dari 45", text(R.id.right_title));

		click(R.id.prev_btn);
		click(R.id.prev_btn);
		assertEquals("Hal. 1 : 1 - 20 dari 45", text(R.id.right_title));
		assertFalse(activity.findViewById(R.id.prev_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.next_btn).isEnabled());
	}

	@Test
	public void goToPageListsTheChosenPage() {
		seed(45);
		start();
		AlertDialog dialog = clickForDialog(R.id.go_btn, "Loncat ke halaman :");
		// One item per page: ceil(45 / 20) = 3.
		assertEquals(Arrays.asList("Halaman 1", "Halaman 2", "Halaman 3"), Arrays.asList(shadowOf(dialog).getItems()));
		// Item index 1 is page 2, rows 21 to 40, with both neighbours available.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("Hal. 2 : 21 - 40 dari 45", text(R.id.right_title));
		assertTrue(activity.findViewById(R.id.prev_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.next_btn).isEnabled());
	}

	@Test
	public void categoryFiltersTheListAndItsPages() {
		seed(45);
		start();
		AlertDialog dialog = clickForDialog(R.id.category_btn, "Pilih kategori :");
		// The items mirror the provider's category rows: the count-all row shown as SEMUA, then
		// each category by name with its count.
		assertEquals(Arrays.asList("SEMUA", "Akhlak Mulia (5)", "Akidah (15)", "Fiqih (25)"), Arrays.asList(shadowOf(dialog).getItems()));
		// Index 1 is Akhlak Mulia. Its 5 rows fit on one page, so next is disabled.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("Kategori : Akhlak Mulia (5)", text(R.id.left_title));
		assertEquals("Hal. 1 : 1 - 5 dari 5", text(R.id.right_title));
		assertFalse(activity.findViewById(R.id.next_btn).isEnabled());

		// Jumping to page 1 must keep the category filter, so still only 5 rows are listed.
		shadowOf(clickForDialog(R.id.go_btn, "Loncat ke halaman :")).clickOnItem(0);
		assertEquals(5, rows());

		shadowOf(clickForDialog(R.id.category_btn, "Pilih kategori :")).clickOnItem(0);
		assertEquals("Kategori : SEMUA", text(R.id.left_title));
		assertEquals("Hal. 1 : 1 - 20 dari 45", text(R.id.right_title));
	}

	@Test
	public void searchListsMatchesAndBackClearsIt() {
		seed(45);
		start();
		ImageButton button = (ImageButton) activity.findViewById(R.id.search_btn);
		search("Soal 1");
		// Soal 1 and Soal 10 .. Soal 19
		assertEquals("Hal. 1 : 1 - 11 dari 11", text(R.id.right_title));
		// While a search is active the search button shows the back icon. Clicking it clears the
		// search and restores the search icon.
		assertEquals(R.drawable.menu_back, shadowOf(button.getDrawable()).getCreatedFromResId());

		click(R.id.search_btn);
		assertEquals("Hal. 1 : 1 - 20 dari 45", text(R.id.right_title));
		assertEquals(R.drawable.menu_search, shadowOf(button.getDrawable()).getCreatedFromResId());

		search("Tidak ada");
		// With no match the title reads "1 - 0 dari 0", and next stays disabled, so the click
		// below changes nothing.
		assertEquals("Hal. 1 : 1 - 0 dari 0", text(R.id.right_title));
		assertFalse(activity.findViewById(R.id.next_btn).isEnabled());
		click(R.id.next_btn);
		assertEquals("Hal. 1 : 1 - 0 dari 0", text(R.id.right_title));
	}

	@Test
	public void searchKeepsTheChosenCategory() {
		seed(45);
		start();
		// Index 3 is Fiqih, after SEMUA, Akhlak Mulia and Akidah.
		shadowOf(clickForDialog(R.id.category_btn, "Pilih kategori :")).clickOnItem(3);
		search("Soal 2");
		// Fiqih holds Soal 1 .. Soal 25: Soal 2 and Soal 20 .. Soal 25
		assertEquals("Hal. 1 : 1 - 7 dari 7", text(R.id.right_title));
		click(R.id.search_btn);
		// Clearing the search drops only the title filter. The Fiqih category stays, with 25 rows,
		// 20 on page 1.
		assertEquals("Hal. 1 : 1 - 20 dari 25", text(R.id.right_title));
	}

	@Test
	public void tappingARowOpensItsArticle() {
		seed(2);
		start();
		// Position 1 is the second seeded row. Its _id is 2 because each test starts with an empty
		// table.
		shadowOf((ListView) activity.findViewById(R.id.list_article)).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent carries the article's provider URI, which ArticleActivity queries.
		assertEquals(Uri.withAppendedPath(DatabaseProvider.CONTENT_URI, "2"), intent.getData());

		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		assertEquals("Soal 2", ((TextView) article.findViewById(R.id.left_title)).getText().toString());
		assertEquals("1 Juni 2012", ((TextView) article.findViewById(R.id.description)).getText().toString());
		// trim drops the line breaks that rendering the paragraph tag leaves around the text.
		assertEquals("Jawaban 2", ((TextView) article.findViewById(R.id.content)).getText().toString().trim());
	}

	@Test
	public void menuOpensGuideAndAbout() {
		seed(1);
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_guide);
		Intent guide = shadowOf(activity).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		assertTrue(((TextView) guideActivity.findViewById(R.id.text_guide)).getText().toString().contains("Kategori"));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(((TextView) aboutActivity.findViewById(R.id.about)).getText().toString().contains("artikel"));
	}

	@Test
	public void backAsksBeforeQuitting() {
		seed(1);
		start();
		// Back must raise a Konfirmasi dialog instead of finishing. The negative button keeps the
		// activity, and the positive button finishes it.
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Konfirmasi", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
