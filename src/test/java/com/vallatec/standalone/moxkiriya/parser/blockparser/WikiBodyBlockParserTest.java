/*
 * Tests that the body block parser turns wiki markup into HTML: headings with their table of
 * contents, inline marks and paragraphs, lists, quotes, rules, tables, and page links. Every test
 * builds a fresh parser through render against one engine opened once for the class, then checks
 * exact HTML text or fragments. The link test checks a page in first so that the engine can
 * resolve its uuid.
 */
package com.vallatec.standalone.moxkiriya.parser.blockparser;

import static org.junit.jupiter.api.Assertions.*;

import com.vallatec.standalone.moxkiriya.PageData;
import com.vallatec.standalone.moxkiriya.WikiEngine;
import com.vallatec.standalone.moxkiriya.WikiTestSupport;
import com.vallatec.standalone.moxkiriya.util.FileIO;

import java.io.StringReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WikiBodyBlockParserTest {
	private static WikiEngine engine_;

	@BeforeAll
	static void openParty() throws Exception {
		engine_ = WikiTestSupport.openParty("parser");
	}

	/** Renders the page as WikiEngine.parse does. */
	private static String render(String content) throws Exception {
		// The title has to be set before parse, because the output opens with it as the h1
		// heading.
		WikiBodyBlockParser parser = new WikiBodyBlockParser(engine_);
		parser.parsePageTitle("Page");
		return parser.parse(FileIO.bufferedReader(new StringReader(content)));
	}

	@Test
	void headingsGetIdsThatTheTableOfContentsLinksTo() throws Exception {
		// The last line has a single equals sign on each side, so it stays plain text. The quotes
		// in the second heading are escaped as &quot; in the id and the href but left raw in the
		// heading text.
		String html = render("{{#TOC}}\nIntro\n== Usage ==\ntext\n=== Install \"now\" ===\n= Not a heading =");
		assertEquals("<body>\n<h1>Page</h1>\n<div id=\"toc\">\n<ul>\n"
				+ "<li class=\"toclevel2\"><a href=\"#Usage\">Usage</a></li>\n"
				+ "<li class=\"toclevel3\"><a href=\"#Install &quot;now&quot;\">Install \"now\"</a></li>\n"
				+ "</ul>\n</div>\n<p>\nIntro\n<h2 id=\"Usage\">Usage</h2>\ntext\n"
				+ "<h3 id=\"Install &quot;now&quot;\">Install \"now\"</h3>\n= Not a heading =\n\n</p>\n</body>\n", html);
		assertFalse(render("== Usage ==").contains("toc"), "no table of contents without {{#TOC}}");
	}

	@Test
	void inlineMarksRenderMixedAndNestedAndAnEmptyLineEndsTheParagraph() throws Exception {
		// The empty line between "next" and "last" closes the first paragraph and opens a second
		// one. Italic inside bold gives a nested span.
		String html = render("'''b''' ''i'' __u__ --s-- '''x ''y'' [[MainPage]]'''\nnext\n\nlast");
		// MainPage must already exist in the opened engine. The first key of the query result is
		// the uuid that the link carries as data-jcr_uuid.
		String uuid = engine_.queryPageTitle("MainPage").keySet().iterator().next();
		assertTrue(html.contains("<p>\n<span id=\"bold\">\nb</span>\n <span id=\"italic\">\ni</span>\n"
				+ " <span id=\"underline\">\nu</span>\n <span id=\"linethrough\">\ns</span>\n"
				+ " <span id=\"bold\">\nx <span id=\"italic\">\ny</span>\n <a href=\"MainPage\"  data-jcr_uuid=\"" + uuid
				+ "\">MainPage</a>\n</span>\n\nnext\n\n\n</p>\n<p>\nlast\n\n</p>\n"), html);
	}

	@Test
	void nestedListsQuotesRuleAndTableRender() throws Exception {
		// A doubled marker, as in ** or >>, nests a list or quote inside the one before it. The
		// second table checks how cell attributes are read.
		String html = render("* a\n** a1 ''i''\n* b\n# one\n## one-a\n# two\n> q\n>> qq\n> q2\n----\n"
				+ "{|\n|-\n! H\n|-\n| d\n|}\n{|\n| colspan=2 | wide\n|style=free text\n|}");
		assertTrue(html.contains("<div><ul>\n<li>a</li>\n<div><ul>\n<li>a1 <span id=\"italic\">\ni</span>\n</li>\n"
				+ "</ul></div>\n\n<li>b</li>\n</ul></div>\n\n"
				+ "<div><ol>\n<li>one</li>\n<div><ol>\n<li>one-a</li>\n</ol></div>\n<li>two</li>\n</ol></div>\n"
				+ "<blockquote class=\"quotation\"><div> q</div>\n"
				+ "<blockquote class=\"quotation\"><div> qq</div>\n</blockquote>\n\n<div> q2</div>\n</blockquote>\n\n"
				+ "<hr><div><table>\n<tr>\n<th >\n H\n</th>\n</tr>\n<tr>\n<td >\n d\n</td>\n</tr>\n</table></div>\n"), html);
		// A cell's attributes stand before its second pipe; with none the text is the cell's own.
		assertTrue(html.contains("<div><table>\n<tr>\n<td colspan=2 >\n wide\n</td>\n<td >\nstyle=free text\n</td>\n</tr>\n</table></div>\n"), html);
	}

	@Test
	void linksShowExistingMissingCategoryAndFilePages() throws Exception {
		PageData zoo = new PageData();
		zoo.setNamespace("Main");
		zoo.setTitle("Zoo");
		zoo.setContent("[[Category:Animals]]");
		String zooUuid = engine_.checkin(zoo).uuidProperty().getValue();
		// The category page is looked up only after the Zoo page that links to it is checked in.
		String animalsUuid = engine_.queryPageTitle("Category:Animals").keySet().iterator().next();

		// A leading colon turns the category tag into a plain link, and #title shows the title
		// without its namespace. Pages with no uuid get the noexist class. The trailing category
		// tag adds nothing before the closing paragraph tag.
		String html = render("[[Zoo]], [[Zoo|the zoo]], [[:Category:Animals|#title]], [[Nowhere]], "
				+ "[[File:report.pdf]][[Category:Animals]]");
		assertTrue(html.contains("<a href=\"Zoo\"  data-jcr_uuid=\"" + zooUuid + "\">Zoo</a>\n, "
				+ "<a href=\"Zoo\"  data-jcr_uuid=\"" + zooUuid + "\">the zoo</a>\n, "
				+ "<a href=\"Category:Animals\"  data-jcr_uuid=\"" + animalsUuid + "\">Animals</a>\n, "
				+ "<a href=\"Nowhere\" class=\"noexist\">Nowhere</a>\n, "
				+ "<a href=\"File:report.pdf\" class=\"noexist\">File:report.pdf</a>\n\n\n</p>"), html);
	}
}
