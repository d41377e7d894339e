/*
 * Exercises a local party's wiki engine directly: saving and versioning pages, full-text, title
 * and namespace queries, category pages and deletion. It also covers rendering search hits as
 * links and moving pages by exporting one party's repository as an XML system view and importing
 * it into another. The two tests that use the party named engine share its repository, so each
 * looks only for pages it made itself.
 */
package com.vallatec.standalone.moxkiriya;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;

import javax.jcr.version.VersionIterator;

import org.junit.jupiter.api.Test;

class WikiEngineTest {

	private static PageData page(String namespace, String title, String content) {
		PageData pageData = new PageData();
		pageData.setNamespace(namespace);
		pageData.setTitle(title);
		pageData.setContent(content);
		return pageData;
	}

	@Test
	void pagesAreStoredVersionedFoundListedAndDeleted() throws Exception {
		WikiEngine engine = WikiTestSupport.openParty("engine");
		// A freshly opened party already holds MainPage.
		assertEquals(1, engine.queryPageTitle("MainPage").size());

		PageData saved = engine.checkin(page("Main", "Zebra", "Stripes are black.\n[[Category:Animals]]"));
		// setPageDataMap makes the saved page current, so checkout and getVersionHistory act on
		// it.
		engine.setPageDataMap(saved);
		engine.checkout();
		saved.setContent("Stripes are white.\n[[Category:Animals]]");
		engine.checkin(saved);
		VersionIterator versions = engine.getVersionHistory();
		assertEquals(3, versions.getSize(), "the root version and the two saved ones");

		assertEquals(1, engine.queryPageFullTextSearch("white").size());
		assertEquals(0, engine.queryPageFullTextSearch("nowhere").size());
		assertTrue(engine.queryPageNamespace("Main").values().stream().anyMatch(p -> p.getTitle().equals("Zebra")));
		// The category link in the content makes Category:Animals findable by title.
		assertEquals(1, engine.queryPageTitle("Category:Animals").size());

		engine.deletePage(engine.queryPageTitle("Zebra").values().iterator().next());
		assertEquals(0, engine.queryPageTitle("Zebra").size());
	}

	@Test
	void searchHitsRenderAsLinksToTheirPages() throws Exception {
		WikiEngine engine = WikiTestSupport.openParty("engine");
		// The saved node's uuid is kept to compare with the data-jcr_uuid attribute of the link
		// rendered for it.
		String uuid = engine.checkin(page("Main", "Hit one", "quokka")).uuidProperty().getValue();
		engine.checkin(page("Category", "Hit two", "quokka"));
		engine.setPageDataMap(engine.queryPageFullTextSearch("quokka"));
		String html = engine.parse();
		assertTrue(html.contains("<a href=\"Hit one\" data-jcr_uuid=\"" + uuid + "\">"));
		// A Main page is linked by its bare title and a page in another namespace by
		// Namespace:Title.
		assertTrue(html.contains("<a href=\"Category:Hit two\""));
		assertTrue(html.contains("function scrollTo(section)"), "the head comes from templateHtmlHead.txt");
	}

	@Test
	void exportOfOnePartyImportsIntoAnother() throws Exception {
		WikiEngine source = WikiTestSupport.openParty("exporter");
		source.checkin(page("Main", "Travelling", "from one party to another"));
		File export = File.createTempFile("export", ".xml");
		source.exportSystemView(export);

		WikiEngine target = WikiTestSupport.openParty("importer");
		// This is checked before the import, so finding the page afterwards shows that it came
		// through the export.
		assertEquals(0, target.queryPageTitle("Travelling").size());
		target.importSystemView(export);
		HashMap<String, PageData> imported = target.queryPageTitle("Travelling");
		assertEquals("from one party to another", imported.values().iterator().next().getContent());
	}
}
