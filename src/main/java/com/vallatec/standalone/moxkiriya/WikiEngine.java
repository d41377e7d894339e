/*
 * Keeps the repository of a party, the page map being shown and a history of page maps, and turns
 * the page map shown into an HTML document. Most methods pass straight through to the repository.
 * The setPageDataMap overloads record each new map in the history, and back and forward move an
 * index through that history. parse reads the head template and style sheets, then renders either
 * one page through WikiBodyBlockParser or a list of links when the map holds zero or several
 * pages. A repository must be set before any method that uses it.
 */
package com.vallatec.standalone.moxkiriya;

import com.vallatec.standalone.moxkiriya.parser.blockparser.WikiBodyBlockParser;
import com.vallatec.standalone.moxkiriya.util.FileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.jcr.Value;
import javax.jcr.version.VersionIterator;

/**
 * Holds the repository of the party and the pages shown, with their navigation history, and
 * renders the pages shown to an HTML document.
 */
public class WikiEngine {
	/**
	 * Every query, import, export, check-in and checkout goes to this repository; it is set only
	 * through setWikiRepository.
	 */
	private WikiRepository wikiRepository_;
	/**
	 * One entry means one page is shown; any other count means a search result. The history holds
	 * these same map objects, so refreshSession's clear and putAll also change the history entry
	 * in place.
	 */
	private HashMap<String, PageData> pageDataMap_ = new HashMap<String, PageData>();
	/**
	 * historyIndex_ is the position of the shown map, or -1 when the history is empty. For
	 * example, after three setPageDataMap calls the size is 3 and the index is 2; back moves the
	 * index to 1.
	 */
	private ArrayList<HashMap<String, PageData>> history_ = new ArrayList<HashMap<String, PageData>>();
	private int historyIndex_ = -1;

	public void setWikiRepository(WikiRepository wikiRepository) {
		wikiRepository_ = wikiRepository;
	}

	public WikiRepository getWikiRepository() {
		return wikiRepository_;
	}

	public void importSystemView(File file) throws Exception {
		wikiRepository_.importSystemView(file);
	}

	public void exportSystemView(File file) throws Exception {
		wikiRepository_.exportSystemView(file);
	}

	public HashMap<String, PageData> queryPageFullTextSearch(String searchKey) throws Exception {
		return wikiRepository_.queryPageFullTextSearch(searchKey);
	}

	public HashMap<String, PageData> queryPageTitle(String pageTitle) throws Exception {
		return wikiRepository_.queryPageTitle(pageTitle);
	}

	public HashMap<String, PageData> queryPageUUID(String uuid) throws Exception {
		return wikiRepository_.queryPageUUID(uuid);
	}

	public HashMap<String, PageData> queryPageNamespace(String namespace) throws Exception {
		return wikiRepository_.queryPageNamespace(namespace);
	}

	public void deletePage(PageData pageData) throws Exception {
		wikiRepository_.deletePage(pageData);
	}

	public PageData checkin(PageData pageData) throws Exception {
		return wikiRepository_.checkin(pageData);
	}

	/**
	 * Refreshes the session and reads the page shown again, so that what another program saved shows.
	 */
	public void refreshSession() throws Exception {
		wikiRepository_.refreshSession();
		PageData pageData = getPageData();
		if ((pageData != null) && (pageData.getNode() != null)) {
			// The page is read again by its UUID after the refresh. An empty result leaves the
			// shown map as it was.
			HashMap<String, PageData> pageDataMap = queryPageUUID(pageData.uuidProperty().getValue());
			if (!pageDataMap.isEmpty()) {
				pageDataMap_.clear();
				pageDataMap_.putAll(pageDataMap);
			}
		}
	}

	public boolean isContainsNamespaceList(String namespace) throws Exception {
		return wikiRepository_.isContainsNamespaceList(namespace);
	}

	public ArrayList<String> getNamespaceList() throws Exception {
		ArrayList<String> namespaceList = new ArrayList<String>();
		for (Value value : wikiRepository_.getNamespaceList()) {
			namespaceList.add(value.getString());
		}
		return namespaceList;
	}

	/**
	 * The page shown, or null when the page map does not hold exactly one page.
	 */
	private PageData getPageData() {
		// A search result with several hits, or an empty map, gives null, and parse then writes a
		// link list.
		return (pageDataMap_.size() == 1) ? pageDataMap_.values().iterator().next() : null;
	}

	public void checkout() throws Exception {
		if (getPageData() != null) {
			wikiRepository_.checkout(getPageData());
		}
	}

	public void cancelCheckout() throws Exception {
		if (getPageData() != null) {
			wikiRepository_.cancelCheckout(getPageData());
		}
	}

	public VersionIterator getVersionHistory() throws Exception {
		// This needs exactly one page to be shown, because the UUID comes from getPageData().
		return wikiRepository_.getVersionHistory(getPageData().uuidProperty().getValue());
	}

	/**
	 * Shows the pages of the map, as a new entry of the history after the current one.
	 */
	public void setPageDataMap(HashMap<String, PageData> pageDataMap) {
		// Forward entries past the current index are dropped first. With size 3 and index 1, entry
		// 2 is removed and the new map takes its place, so the size is 3 and the index is 2 again.
		while (history_.size() > historyIndex_ + 1) {
			history_.remove(history_.size() - 1);
		}
		history_.add(pageDataMap);
		historyIndex_ = history_.size() - 1;
		// The caller's map object itself is stored and shown, not a copy.
		pageDataMap_ = pageDataMap;
	}

	public void setPageDataMap(PageData pageData) throws Exception {
		HashMap<String, PageData> pageDataMap = new HashMap<String, PageData>();
		// A page not yet stored has no node, such as the preview's edited text, so it is keyed by
		// its title.
		String key = (pageData.getNode() != null) ? pageData.uuidProperty().getValue() : pageData.getTitle();
		pageDataMap.put(key, pageData);
		setPageDataMap(pageDataMap);
	}

	public void setPageDataMap(String title) throws Exception {
		setPageDataMap(queryPageTitle(title));
	}

	public HashMap<String, PageData> getPageDataMap() {
		return pageDataMap_;
	}

	public boolean canBack() {
		return historyIndex_ > 0;
	}

	public boolean canForward() {
		return historyIndex_ < history_.size() - 1;
	}

	public String back() throws Exception {
		if (canBack()) {
			// When going back is not possible, the map stays as it is but is still rendered again.
			pageDataMap_ = history_.get(--historyIndex_);
		}
		return parse();
	}

	public String forward() throws Exception {
		if (canForward()) {
			pageDataMap_ = history_.get(++historyIndex_);
		}
		return parse();
	}

	public void clearHistory() {
		// The shown map is kept. The next setPageDataMap starts the history again at index 0.
		history_.clear();
		historyIndex_ = -1;
	}

	/**
	 * The HTML document of the page map shown: one page rendered, or a list of links to the pages
	 * of a search.
	 */
	public String parse() throws Exception {
		StringBuffer buf = new StringBuffer("<!DOCTYPE html>\n<html>\n<head>\n");
		// A setting file that is missing adds nothing. user.css comes last, so under the CSS
		// cascade its rules win over the default sheets at equal specificity.
		buf.append(readSettingFile("templateHtmlHead.txt"));
		buf.append("<style type=\"text/css\">\n");
		buf.append(readSettingFile("fixedstylesheet.css"));
		buf.append(readSettingFile("defaultstylesheet.css"));
		buf.append(readSettingFile("user.css"));
		buf.append("</style>\n</head>\n");

		PageData pageData = getPageData();
		if (pageData != null) {
			WikiBodyBlockParser parser = new WikiBodyBlockParser(this);
			parser.parsePageTitle(escapeHtml(pageData.getTitle()));
			buf.append(parser.parse(FileIO.bufferedReader(new StringReader(pageData.getContent()))));
		} else {
			buf.append("<body>\n<ul>\n");
			for (PageData hit : pageDataMap_.values()) {
				// Pages in the main namespace show no prefix. Namespace "Help" with title "Intro"
				// gives "Help:Intro".
				String pagename = (hit.getNamespace().equals(WikiRepository.PROPERTY_MAIN) ? "" : hit.getNamespace() + ":") + hit.getTitle();
				buf.append("<li><a href=\"").append(escapeHtml(pagename)).append("\" data-jcr_uuid=\"")
					.append(hit.uuidProperty().getValue()).append("\">").append(escapeHtml(pagename)).append("</a></li>\n");
			}
			buf.append("</ul>\n</body>\n");
		}
		buf.append("</html>\n");
		return buf.toString();
	}

	private String readSettingFile(String filename) throws Exception {
		StringBuffer buf = new StringBuffer();
		File file = new File(SettingManager.getInstance().getAbsolutePath(filename));
		if (file.exists()) {
			BufferedReader reader = FileIO.bufferedReader(file);
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is joined back with "\n", so the last line also ends with a newline.
				buf.append(line).append("\n");
			}
			reader.close();
		}
		return buf.toString();
	}

	private static String escapeHtml(String text) {
		// "&" is replaced first, so the entities made by the later replacements are not escaped
		// again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
