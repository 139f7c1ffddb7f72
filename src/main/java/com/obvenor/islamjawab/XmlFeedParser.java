/*
 * Reads an Atom-style XML feed from a stream into a list of immutable Entry values, using
 * Android's pull parser. parse builds the parser, moves it to the root start tag and hands it to
 * readFeed. readFeed walks the root's children and gives each entry element to readEntry, which
 * sends each child element to its own reader and skips the others. Each reader starts on its
 * element's start tag and is expected to leave the parser on the matching end tag, because the
 * enclosing loops call next from there. The input stream is closed whether parsing succeeds or
 * throws.
 */
package com.obvenor.islamjawab;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlFeedParser {

	private static final String TAG = "XmlFeedParser";

	// We don't use namespaces
	private static final String ns = null;

	/**
	 * Returns entries in document order, or an empty list if the root has no entry children.
	 * Throws if the first element is not named feed.
	 */
	public List<Entry> parse(InputStream in) throws XmlPullParserException,
			IOException {

		Log.d(TAG, "Reading XML...");

		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing on, getName gives local names, so prefixed elements still
			// match the plain names compared below.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);			
			// A null encoding lets the parser work out the encoding from the stream itself.
			parser.setInput(in, null);
			// Skips the prolog and whitespace and stops on the root start tag. It throws if
			// non-whitespace text comes first.
			parser.nextTag();			
			
			return readFeed(parser);

		} finally {

			in.close();

		}
	}
	
	/**
	 * A field is null when its element was absent. Text fields are "" when the element was empty.
	 * CREATOR is "" when an author element has no name child.
	 */
	public static class Entry {
		public final String TITLE;
		public final String DESCRIPTION;
		public final String CONTENT;
		public final String CATEGORY;
		public final String DATE;
		public final String CREATOR;
		public final String LINK;

		private Entry(String title, String description, String content, String category, String date, String creator, String link) {
			this.TITLE = title;
			this.DESCRIPTION = description;
			this.CONTENT = content;
			this.CATEGORY = category;
			this.DATE = date;
			this.CREATOR = creator;			
			this.LINK = link;
		}
	}
	
	private List<Entry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		Log.d(TAG, "Reading feed...");
		List<Entry> entries = new ArrayList<Entry>();

		parser.require(XmlPullParser.START_TAG, ns, "feed");
		// Child elements are fully consumed by their readers or by skip, so the first END_TAG seen
		// at this level is the closing feed tag, which ends the loop.
		while (parser.next() != XmlPullParser.END_TAG) {
			Log.d(TAG, "Tag Name From Feed: " + parser.getName());
			// Skip tags that aren't start tags.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			// Starts by looking for the entry tag.
			if (name.equals("entry")) {					
				entries.add(readEntry(parser));
			} else {
				skip(parser);
			}
		}

		return entries;
	}
	
	private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {		
		Log.d(TAG, "Reading Entry...");
		
		parser.require(XmlPullParser.START_TAG, ns, "entry");
		
		String title = null;
		String description = null;
		String content = null;
		String category = null;
		String creator = null;
		String date = null;
		String link = null;
		
		// Only the first category tag of an entry is kept.
		boolean firstCategory = true;		
		
		while (parser.next() != XmlPullParser.END_TAG) {
			Log.d(TAG, "Tag Name :" + parser.getName());
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			
			if(name.equals("title")){
				title = readTitle(parser);
			} else if (name.equals("summary")) {
				description = readDescription(parser);
			} else if (name.equals("content")) {
				content = readContent(parser);
			} else if (name.equals("category")) {
				// Once firstCategory is false, readCategory returns null, so a later term never
				// replaces the first. With terms "a" then "b", category stays "a". If the first
				// category has no term, category stays null even when later ones have terms.
				String readCategory = readCategory(parser, firstCategory);
				if(readCategory != null){
					category = readCategory;
				}
				firstCategory = false;
			} else if(name.equals("author")) {
				// If there are several author elements, the last one wins.
				creator = readCreator(parser);				 
			} else if(name.equals("updated")) {
				date = readDate(parser);				 
			} else if(name.equals("link")) {
				// Only an "alternate" link, or one without rel, gives a value. If there are several, the
				// last one wins.
				String readLink = readLink(parser);
				if(readLink!=null){
					link = readLink;
				}
			} else{
				skip(parser);
			}
			
		}
		
		// Fields are passed in the same order the constructor declares them.
		return new Entry(title, description, content, category, date, creator, link);
	}
	
	// Processes title tags in the feed.
	private String readTitle(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		
		Log.d(TAG, "Reading Title...");
		
		parser.require(XmlPullParser.START_TAG, ns, "title");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "title");		
		
		Log.d(TAG, "Title : " + title);
		
		return title;
	}
	
	// Processes summary tags in the feed.
	private String readDescription(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		
		Log.d(TAG, "Reading Description...");
		
		parser.require(XmlPullParser.START_TAG, ns, "summary");
		String description = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "summary");
		
		Log.d(TAG, "Description : " + description);
		
		return description;
	}
	
	// Processes content tags in the feed.
	private String readContent(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		
		Log.d(TAG, "Reading Content...");
		
		parser.require(XmlPullParser.START_TAG, ns, "content");
		String content = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "content");

		return content;
	}
	
	/**
	 * Expects an empty category element, because nextTag throws if it holds text or children.
	 * Returns null when firstCategory is false or when there is no "term" attribute.
	 */
	private String readCategory(XmlPullParser parser, Boolean firstCategory) throws IOException, XmlPullParserException {				

		Log.d(TAG, "Reading Category...");
		
		String category = null;
		
		parser.require(XmlPullParser.START_TAG, ns, "category");
		String catName = parser.getName();
		if(catName.equals("category")){
			// Yields null when the term attribute is missing.
			category = parser.getAttributeValue(null, "term");	
			// Moves to the category end tag, which the require below checks.
			parser.nextTag();	
		}
		parser.require(XmlPullParser.END_TAG, ns, "category");
		
		Log.d(TAG, "Category : " + category);
	
		// The term is read and logged first, then dropped for every category after the first.
		if(!firstCategory){
			category = null;
		} 
		
		return category;
	}

	// Processes author tags in the feed.
	private String readCreator(XmlPullParser parser) throws IOException, XmlPullParserException {

		Log.d(TAG, "Reading Creator...");
			
		// Starts as "" rather than null, so an author with no name child can be told apart from an
		// entry with no author.
		String creator ="";		
	
		parser.require(XmlPullParser.START_TAG, ns, "author");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			Log.d(TAG, "Tag Name :" + parser.getName());
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			
			if(name.equals("name")){
				// If there are several name children, the last one wins.
				creator = readCreatorName(parser);
			} else {
				skip(parser);
			}
			
		}			
		
		Log.d(TAG, "Creator : " + creator);
		
		return creator;
	}
	
	// Processes the name tag inside an author tag.
	private String readCreatorName(XmlPullParser parser) throws IOException, XmlPullParserException {

		Log.d(TAG, "Reading Crator name...");
			
		parser.require(XmlPullParser.START_TAG, ns, "name");
		String creatorName = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "name");			
		
		Log.d(TAG, "Crator name : " + creatorName);
		
		return creatorName;
	}
	
	// Processes updated tags in the feed.
	private String readDate(XmlPullParser parser) throws IOException, XmlPullParserException {

		Log.d(TAG, "Reading Date...");

		parser.require(XmlPullParser.START_TAG, ns, "updated");
		String date = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, "updated");			

		Log.d(TAG, "Date : " + date);
		
		return date;
	}
	
	// Processes link tags in the feed.
	private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {

		Log.d(TAG, "Reading Link...");
		
		String link = null;
		parser.require(XmlPullParser.START_TAG, ns, "link");
		String tag = parser.getName();
		// The rel attribute is read with no namespace, like href below.
		String relType = parser.getAttributeValue(null, "rel");
		if (tag.equals("link")) {
			if (relType == null || relType.equals("alternate")) {
				link = parser.getAttributeValue(null, "href");
			}
		}
		// For a self-closing link, the parser reports the end tag right away, so this lands on the
		// link's end tag.
		parser.nextTag();
			
		Log.d(TAG, "Link : " + link);
		
		return link;
	}
	
	// Extracts the text value of the current tag.
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// For <title>Hi</title>, next returns TEXT, so the result is "Hi" and nextTag moves onto
		// the end tag. For an empty element, next is already the END_TAG, so "" is returned with
		// the parser on that end tag.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Consumes the current element and everything inside it, counting depth. For <a><b/></a>:
	 * depth starts at 1 on a, becomes 2 at b's start, 1 at b's end, and 0 at a's end, where the
	 * loop stops.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		
		Log.d(TAG, "Skipping...");
		
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			// Must be called on a start tag. Otherwise the depth count would not match the element
			// being skipped.
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
