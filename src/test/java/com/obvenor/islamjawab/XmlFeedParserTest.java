/*
 * Checks XmlFeedParser on inline Atom feeds: which element fills each Entry field, what an entry
 * lacking those elements gets, and that a root other than feed is refused.
 */
package com.obvenor.islamjawab;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class XmlFeedParserTest {

	private static InputStream stream(String xml) {
		// UTF-8 bytes, so the parser reads the same characters the string holds.
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsEachEntryByItsRules() throws Exception {
		// The first entry holds two categories, an author with a name and an email, two links and
		// an unrelated rights element with markup, so each assertion shows which candidate is
		// kept.
		List<XmlFeedParser.Entry> entries = new XmlFeedParser().parse(stream(
				"<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Umpan</title>"
				+ "<entry><title>Soal</title><summary>Ringkas</summary><content>Jawab</content>"
				+ "<category term=\"Fiqih\"/><category term=\"Akidah\"/>"
				+ "<author><name>Ustadz</name><email>u@contoh.id</email></author>"
				+ "<link rel=\"alternate\" href=\"http://contoh.id/1\"/><link rel=\"replies\" href=\"http://contoh.id/2\"/>"
				+ "<rights><p>lain</p></rights><updated>2012-06-01T08:00:00+07:00</updated></entry>"
				+ "<entry><title>Kedua</title><author/><link href=\"http://contoh.id/3\"/></entry></feed>"));
		assertEquals(2, entries.size());
		XmlFeedParser.Entry entry = entries.get(0);
		assertEquals("Soal", entry.TITLE);
		assertEquals("Ringkas", entry.DESCRIPTION);
		assertEquals("Jawab", entry.CONTENT);
		// Of the two category terms only the first is kept.
		assertEquals("Fiqih", entry.CATEGORY);
		assertEquals("Ustadz", entry.CREATOR);
		// The alternate link, which also comes first, is the one kept, not replies.
		assertEquals("http://contoh.id/1", entry.LINK);
		assertEquals("2012-06-01T08:00:00+07:00", entry.DATE);
		// An empty author gives an empty creator, while a missing category stays null. A link with
		// no rel is still taken.
		assertEquals("", entries.get(1).CREATOR);
		assertEquals(null, entries.get(1).CATEGORY);
		assertEquals("http://contoh.id/3", entries.get(1).LINK);
	}

	@Test(expected = XmlPullParserException.class)
	public void refusesARootOtherThanFeed() throws Exception {
		// A well-formed entry inside does not help: the rss root alone makes parse throw.
		new XmlFeedParser().parse(stream("<rss><entry><title>Soal</title></entry></rss>"));
	}
}
