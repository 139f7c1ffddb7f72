/*
 * Keeps articles in one SQLite table and answers every read and write through query, which picks
 * the SQL by the URI's last path segment. The helper is built once in onCreate, and the database
 * is opened on each query call. The other ContentProvider operations return null or 0. The page
 * and count queries share the FILTER fragment, so a listed page and its total always apply the
 * same category and title tests.
 */
package com.obvenor.islamjawab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the articles in SQLite. Everything goes through query: CONTENT_URI lists a page,
 * ".../total" counts, ".../category" counts by category, ".../add" inserts and ".../<_id>" reads
 * one article. The page and total queries take {category, query}; an empty one filters nothing.
 */
public class DatabaseProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.obvenor.islamjawab.DatabaseProvider/article");
	/**
	 * ?1 is the category and ?2 the title text, and an empty string switches that test off, so
	 * {"", ""} matches every row. The % on both sides finds the text anywhere in the title, so
	 * "Soal 2" also matches "Soal 25".
	 */
	private static final String FILTER = " FROM article WHERE (?1 = '' OR category = ?1) AND (?2 = '' OR title LIKE '%' || ?2 || '%')";
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// Version 1 is fixed and onUpgrade does nothing, so the CREATE below only ever runs when
		// article.db does not yet exist.
		mHelper = new SQLiteOpenHelper(getContext(), "article.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE article (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, descriprion TEXT, content TEXT, category TEXT, creator TEXT, pubdate TEXT, link TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Fixed words select the count, category, insert or page SQL. Any other segment is taken
		// as an article _id.
		String segment = uri.getLastPathSegment();
		if (segment.equals("total")) {
			return db.rawQuery("SELECT COUNT(*) AS total" + FILTER, selectionArgs);
		} else if (segment.equals("category")) {
			// The first row counts all articles; MainActivity shows "SEMUA" in its place.
			return db.rawQuery("SELECT category, total FROM (SELECT 0 AS rank, '' AS category, COUNT(*) AS total FROM article"
					+ " UNION ALL SELECT 1, category, COUNT(*) FROM article GROUP BY category) ORDER BY rank, category", null);
		} else if (segment.equals("add")) {
			// selectionArgs must hold seven values in the column order listed here. No cursor is
			// produced, so callers of the add URI get null.
			db.execSQL("INSERT INTO article (title, descriprion, content, category, creator, pubdate, link) VALUES (?, ?, ?, ?, ?, ?, ?)", selectionArgs);
			return null;
		} else if (segment.equals("article")) {
			// sortOrder is "offset,limit"
			String[] page = sortOrder.split(",");
			// ?3 and ?4 are the offset and limit from sortOrder. For example, "20,20" yields rows
			// 21 to 40 of the filtered set, and ordering by _id keeps those pages stable between
			// calls.
			return db.rawQuery("SELECT _id, title, descriprion, pubdate, link" + FILTER + " ORDER BY _id LIMIT ?4 OFFSET ?3",
					new String[] {selectionArgs[0], selectionArgs[1], page[0], page[1]});
		}
		// The segment is bound as a parameter. A segment naming no existing _id gives an empty
		// cursor.
		return db.rawQuery("SELECT * FROM article WHERE _id = ?", new String[] {segment});
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
