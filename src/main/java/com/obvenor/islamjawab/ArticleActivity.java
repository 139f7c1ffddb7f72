/*
 * Reads one article row from the provider and fills three text views with it. The title and body
 * are rendered from their stored HTML, and the stored feed date is rewritten by DateFormat.
 */
package com.obvenor.islamjawab;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/**
 * Shows the article whose CONTENT_URI/<_id> MainActivity passes as the intent's data.
 */
public class ArticleActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		// The intent data is a single-article URI, so the provider answers with SELECT * for that
		// _id. moveToFirst takes the row to exist.
		Cursor cursor = managedQuery(getIntent().getData(), null, null, null, null);
		cursor.moveToFirst();
		TextView title = (TextView) findViewById(R.id.left_title);
		title.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("title"))));
		TextView date = (TextView) findViewById(R.id.description);
		// The view with id description holds the date, turned from the stored Atom timestamp into
		// day, month name and year.
		date.setText(DateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate"))));
		TextView content = (TextView) findViewById(R.id.content);
		content.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("content"))));
	}
}
