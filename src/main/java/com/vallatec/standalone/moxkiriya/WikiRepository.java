/*
 * Connects to a Jackrabbit content repository through a JNDI registry and stores wiki pages as
 * versionable, referenceable nodes under a fixed tree: a wiki root holding a namespace list and a
 * pages container. The constructor sets cluster-related system properties, registers and looks up
 * the repository, and opens one session that every other method shares. Pages enter through
 * checkin, which creates or updates the node, saves it, records a version and creates any missing
 * category pages. Edits to existing pages expect checkout first and can be undone with
 * cancelCheckout. Reads go through JCR-SQL2 queries scoped to the pages container and return maps
 * of PageData keyed by node UUID.
 */
package com.vallatec.standalone.moxkiriya;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jcr.Credentials;
import javax.jcr.ImportUUIDBehavior;
import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;
import javax.naming.InitialContext;

import org.apache.jackrabbit.core.jndi.RegistryHelper;
import org.apache.jackrabbit.value.StringValue;

/**
 * Wikiの情報を管理するリポジトリに接続するクラス
 *
 */
public class WikiRepository {

	public static final String REPOSITORY_CUSTER_FILENAME = "repository_cluster_derby.xml";
	public static final String REPOSITORY_LOCAL_FILENAME = "repository_local.xml";
	public static final String REOPSITORY_DIRNAME = "Repository";

	public static final String NAMESPACE_MOXKI = "moxki";
	public static final String NAMESPACE_MOXKI_URI = "https://users.example/pf/Moxkiriya7/moxki/1.0";

	/**
	 * Node and property names carry the moxki prefix, which buildWikiRepository registers before
	 * they are used; Main, Category and File are plain values stored in the namespace list, not
	 * property names.
	 */
	public static final String NODE_WIKIROOT = NAMESPACE_MOXKI + ":wikiroot";
	public static final String NODE_NAMESPACE = NAMESPACE_MOXKI + ":namespacelist";
	public static final String PROPERTY_NAMESPACE = NAMESPACE_MOXKI + ":namespace";
	public static final String PROPERTY_MAIN = "Main";
	public static final String PROPERTY_CATEGORY = "Category";
	public static final String PROPERTY_FILE = "File";
	public static final String NODE_PAGES = NAMESPACE_MOXKI + ":pages";
	public static final String NODE_PAGE = NAMESPACE_MOXKI + ":page";
	public static final String PROPERTY_TITLE = NAMESPACE_MOXKI + ":title";
	public static final String PROPERTY_CONTENT = NAMESPACE_MOXKI + ":content";
	public static final String PROPERTY_category = NAMESPACE_MOXKI + ":category";
	public static final String NODE_FILE = NAMESPACE_MOXKI + ":file";


	private String repositoryHomeDir_;
	private String repositoryFile_;
	/**
	 * JNDI environment for Jackrabbit's dummy context factory; the serialVersionUID is declared
	 * because this anonymous double-brace subclass of Hashtable is serializable.
	 */
	private static Hashtable<String, String> envHashTable = new Hashtable<String, String>() {
		private static final long serialVersionUID = 1L; {
		  put("java.naming.factory.initial", "org.apache.jackrabbit.core.jndi.provider.DummyInitialContextFactory");
		  put("java.naming.provider.url", "localhost");
		}
	};

	private Repository repository_;
	/**
	 * The single session opened by the constructor; every read, write and version operation goes
	 * through it until closeSession logs out.
	 */
	private Session session_;


	/**
	 * コンストラクタ
	 * @param wikirootPath Wikiのルートディレクトリ
	 * @throws Exception セッティング読込エラー、Reposotoryのオープンエラー
	 */
	public WikiRepository(File wikirootPath) throws Exception {

		SettingManager settingMgr = SettingManager.getInstance();

		// System properties are set first so they already exist when the repository configuration
		// is registered below.
		setSystemProperties();

		// Any value other than exactly "true" selects the local configuration file.
		String configXML =
				(settingMgr.get("clustersetting").equals("true")) ?
						REPOSITORY_CUSTER_FILENAME : REPOSITORY_LOCAL_FILENAME;

		repositoryHomeDir_ = settingMgr.getAbsolutePath(REOPSITORY_DIRNAME);
		repositoryFile_ = settingMgr.getAbsolutePath(configXML);

		InitialContext initialContext = new InitialContext(envHashTable);

		// レジストリに対しリポジトリを登録する
		RegistryHelper.registerRepository(
				initialContext, "repo", repositoryFile_, repositoryHomeDir_, true);

		// JCRから、リポジトリを取得する
		repository_ = (Repository) initialContext.lookup("repo");

		// The cast selects the login(Credentials) overload, since a bare null would be ambiguous
		// with login(String).
		session_ = repository_.login((Credentials) null);
	}


	/**
	 * セッションをクローズする
	 */
	public void closeSession() {
		// After logout the session can no longer be used, so the other methods of this object stop
		// working.
		session_.logout();
	}


	/**
	 * 中身が何もないリポジトリを構築する
	 * @param pageData リポジトリにセーブするPageData
	 * @throws Exception  リポジトリ構築失敗
	 */
	public void buildWikiRepository(PageData pageData) throws Exception {

		Workspace workspace = session_.getWorkspace();
		
		try {
			NamespaceRegistry nsRegistry = workspace.getNamespaceRegistry();
			// getPrefix throws NamespaceException when the URI is not registered, which is how an
			// empty repository is detected; if it is already registered the method does nothing
			// and pageData is not saved.
			nsRegistry.getPrefix(NAMESPACE_MOXKI_URI);

		} catch (NamespaceException e) {
			workspace.getNamespaceRegistry().registerNamespace(NAMESPACE_MOXKI, NAMESPACE_MOXKI_URI);

			// Nodes are added only after the prefix is registered, because their names use it.
			Node root = session_.getRootNode();
			Node wikiroot = root.addNode(NODE_WIKIROOT);

			// The namespace list starts with Main, Category and File; isContainsNamespaceList and
			// importSystemView read these values.
			Node namespace = wikiroot.addNode(NODE_NAMESPACE);
			namespace.setProperty(PROPERTY_NAMESPACE, new Value[] { new StringValue(PROPERTY_MAIN),
					new StringValue(PROPERTY_CATEGORY), new StringValue(PROPERTY_FILE) });

			wikiroot.addNode(NODE_PAGES);

			// The session save inside checkin also persists the wiki root, namespace list and
			// pages nodes created above, since a save writes all pending changes of the session.
			checkin(pageData);
		}
	}


	/**
	 * ページを新規追加する
	 * @param pageData 新規ページ
	 * @return 追加されたノード
	 * @throws Exception 追加エラー
	 */
	public Node addPageNode(PageData pageData) throws Exception {

		Node root = session_.getRootNode();
		Node wikiroot = root.getNode(NODE_WIKIROOT);
		Node pagesNode = wikiroot.getNode(NODE_PAGES);
		// Every page gets the same node name, so pages are identified by UUID, not by name.
		Node pageNode = pagesNode.addNode(NODE_PAGE);

		// Versionable allows checkin and checkout; referenceable gives the jcr:uuid that queries
		// and convertNodeIteratorToPageDataMap use as the map key.
		pageNode.addMixin(NodeType.MIX_VERSIONABLE);
		pageNode.addMixin(NodeType.MIX_REFERENCEABLE);

		return transformPageDataToNode(pageData, pageNode);
	}


	/**
	 * PageDataに格納されたデータを実際にリポジトリに格納する
	 * @param pageData 格納するページ
	 * @param node 対象となるノード
	 * @return リポジトリ上のノード
	 * @throws Exception 変換エラー
	 */
	public Node transformPageDataToNode(PageData pageData, Node node) throws Exception {

		node.setProperty(PROPERTY_NAMESPACE, new StringValue(pageData.getNamespace()));
		node.setProperty(PROPERTY_TITLE, new StringValue(pageData.getTitle()));
		node.setProperty(PROPERTY_CONTENT, new StringValue(pageData.getContent()));

		ArrayList<String> categories = pageData.getCategories();
		// With no categories the property still gets one value, an empty string, which
		// createCategoryPages skips; e.g. categories [A, B] become two values and an empty list
		// becomes [""].
		Value[] values = { new StringValue("") };

		if (categories.size() > 0) {
			values = new Value[categories.size()];
			for (int count = 0; count < categories.size(); count++) {
				values[count] = new StringValue(categories.get(count));
			}
		}
		node.setProperty(PROPERTY_category, values);

		PageData.FileData fileData = pageData.getFileData();

		// Without file data, any existing file child node is left unchanged.
		if(fileData != null) {
			Node fileNode;
			// The nt:file node and its nt:resource content child are created once and reused on
			// later saves, so re-saving a page replaces the binary in place.
			if (node.hasNode(NODE_FILE)) {
				fileNode = node.getNode(NODE_FILE);
			} else {
				fileNode = node.addNode(NODE_FILE, NodeType.NT_FILE);
				fileNode.addNode(Node.JCR_CONTENT, NodeType.NT_RESOURCE);
			}

			Node nodeResource = fileNode.getNode(Node.JCR_CONTENT);
			ValueFactory valueFactory = session_.getValueFactory();

			nodeResource.setProperty(Property.JCR_DATA, valueFactory.createBinary(fileData.getInputStream()));
			nodeResource.setProperty(Property.JCR_MIMETYPE, new StringValue(fileData.getMimeType()));
			nodeResource.setProperty(Property.JCR_LAST_MODIFIED, valueFactory.createValue(fileData.getLastModified()));

			// Only text MIME types get an encoding: "text/plain" is marked UTF-8, while
			// "image/png" gets none.
			if(fileData.getMimeType().startsWith("text/"))
				nodeResource.setProperty(Property.JCR_ENCODING, new StringValue("UTF-8"));
		}
		return node;
	}



	/**
	 * SQLを実行し、結果のPageDataをMapに格納して返す
	 * @param sql String クエリ文
	 * @return Map 問い合わせ結果配列
	 * @throws Exception　SQL実行時エラー
	 */
	private HashMap<String, PageData> executeQuery(String sql) throws Exception {
		Workspace workspace = session_.getWorkspace();
		QueryManager queryMgr = workspace.getQueryManager();

		// The statement is parsed as JCR-SQL2; callers build it by string concatenation, with
		// values passed through escapeLiteral.
		Query query = queryMgr.createQuery(sql, Query.JCR_SQL2);
		NodeIterator iter = query.execute().getNodes();

		return convertNodeIteratorToPageDataMap(iter);
	}


	/**
	 * クエリの文字列リテラルに埋め込めるよう、シングルクォートを二重化する
	 * @param value 埋め込む文字列
	 * @return エスケープ済み文字列
	 */
	private static String escapeLiteral(String value) {
		// Doubling quotes keeps a value inside its string literal, e.g. O'Neil becomes O''Neil;
		// null passes through and is then concatenated as the text null.
		return (value == null) ? null : value.replace("'", "''");
	}


	/**
	 * ネームスペースで指定した項目を取得する
	 * @param namespace ネームスペース
	 * @return Map ページ配列
	 * @throws Exception 　クエリエラー
	 */
	public HashMap<String, PageData> queryPageNamespace(String namespace) throws Exception {

		// Matches only nt:unstructured nodes below the pages container whose namespace property
		// equals the value exactly.
		return executeQuery("SELECT * \tFROM [nt:unstructured]" + " WHERE ISDESCENDANTNODE([/" + NODE_WIKIROOT + "/"
				+ NODE_PAGES + "]) AND " + "[" + PROPERTY_NAMESPACE + "] = '" + escapeLiteral(namespace) + "'");
	}


	/**
	 * UUIDで指定するノードを取得する
	 * @param uuid UUID
	 * @return Map ページ配列
	 * @throws Exception　クエリエラー
	 */
	public HashMap<String, PageData> queryPageUUID(String uuid) throws Exception {

		// jcr:uuid exists only on referenceable nodes, so the result holds at most the one page
		// with that UUID, or is empty.
		return executeQuery("SELECT * \tFROM [nt:unstructured]" + " WHERE ISDESCENDANTNODE([/" + NODE_WIKIROOT + "/"
				+ NODE_PAGES + "]) AND " + "[" + Property.JCR_UUID + "] = '" + escapeLiteral(uuid) + "'");
	}


	/**
	 * タイトルの名前でノードを取得する
	 * @param pageTitle タイトル名
	 * @return Map ページ配列
	 * @throws Exception クエリエラー
	 */
	public  HashMap<String, PageData> queryPageTitle(String pageTitle) throws Exception {
		String namespace = PROPERTY_MAIN;
		String title = pageTitle;
		// Splits at the first colon: "Category:Foo" queries title Foo in Category, "A:B:C" queries
		// title B:C in A, and a title without a colon is looked up in Main.
		if(pageTitle.contains(":")) {
			namespace = pageTitle.substring(0, pageTitle.indexOf(":"));
			title = pageTitle.substring(pageTitle.indexOf(":") + ":".length());
		}
		return queryPageTitle(title, namespace);
	}


	/**
	 * タイトルの名前でノードを取得する
	 * @param pageTitle タイトル名
	 * @param namespace ネームスペース名
	 * @return Map ページ配列
	 * @throws Exception クエリエラー
	 */
	public  HashMap<String, PageData> queryPageTitle(String pageTitle, String namespace) throws Exception {

		return executeQuery("SELECT * \tFROM [nt:unstructured]" + " WHERE ISDESCENDANTNODE([/" + NODE_WIKIROOT + "/"
				+ NODE_PAGES + "]) AND " + "[" + PROPERTY_NAMESPACE + "] = '" + escapeLiteral(namespace) + "'" + " AND" + " [" + PROPERTY_TITLE + "] = '"
				+ escapeLiteral(pageTitle) + "'");
	}


	/**
	 * 全文検索を行う
	 * @param searchKey　フルテキストサーチで検索する文字列
	 * @return Map ページ配列
	 * @throws Exception クエリエラー
	 */
	public HashMap<String, PageData> queryPageFullTextSearch(String searchKey) throws Exception {

		// The search key is embedded, after quote escaping, as the full-text expression of both
		// CONTAINS clauses.
		return executeQuery("SELECT * \tFROM [nt:unstructured]" + " WHERE ISDESCENDANTNODE([/" + NODE_WIKIROOT + "/"
				+ NODE_PAGES + "]) AND " + " CONTAINS([" + PROPERTY_TITLE + "], '" + escapeLiteral(searchKey) + "')" + " OR " + " CONTAINS([" + PROPERTY_CONTENT + "], '" + escapeLiteral(searchKey) + "')");
	}
	
	
	/**
	 * NodeIteratorをMap形式に変換する
	 * @param nodeIter　NodeIteratorの実態
	 * @return Map ページ配列
	 * @throws Exception エラー
	 */
	public HashMap<String, PageData> convertNodeIteratorToPageDataMap(NodeIterator nodeIter) throws Exception {
		HashMap<String, PageData> pageDataMap = new HashMap<String, PageData>();
		while (nodeIter.hasNext()) {
			Node node = nodeIter.nextNode();
			PageData pageData = new PageData(node);
			// Keys come from jcr:uuid, so each node must be referenceable, as addPageNode makes
			// it; a node without that property makes getProperty throw.
			pageDataMap.put(node.getProperty(Property.JCR_UUID).getString(), pageData);
		}
		return pageDataMap;
	}



	/**
	 * ネームスペースのリストを取得する
	 * @return 　Value 文配列
	 * @throws Exception　配列取り出し失敗
	 */
	public Value[] getNamespaceList() throws Exception {
		// Assumes buildWikiRepository has created the tree; the path is absolute from the root.
		Node namespace = session_.getNode("/" + NODE_WIKIROOT + "/" + NODE_NAMESPACE);
		return namespace.getProperty(PROPERTY_NAMESPACE).getValues();
	}


	/**
	 * ノードをチェックアウトし、編集可能にする
	 * @param pageData　チェックアウトするページのノード
	 * @throws Exception　チェックアウトエラー
	 */
	public void checkout(PageData pageData) throws Exception {

		Node node = pageData.getNode();
		// A page without a node has not been stored yet and needs no checkout; checkin will create
		// it.
		if (node != null) {
			// refresh(false) drops any unsaved changes in the session before the node is checked
			// out, so edits begin from the persisted state.
			session_.refresh(false);
			Workspace workspace = session_.getWorkspace();
			VersionManager versionMgr = workspace.getVersionManager();
			versionMgr.checkout(node.getPath());
		}
	}


	/**
	 * ノードをチェックインし、結果を保存する
	 * @param pageData チェックインするページ
	 * @return チェックインされた結果
	 * @throws Exception チェックインエラー
	 */
	public PageData checkin(PageData pageData) throws Exception {
		Workspace workspace = session_.getWorkspace();
		VersionManager versionMgr = workspace.getVersionManager();

		Node node = pageData.getNode();
		// New page: the node is saved first so it exists in the workspace before the version
		// manager acts on its path; the checkout then precedes the checkin below.
		if (node == null) {
			node = addPageNode(pageData);
			session_.save();
			versionMgr.checkout(node.getPath());

		} else {
			// Existing page: the node is reloaded by UUID through this session before the PageData
			// values are written; JCR rejects changes to a checked-in versionable node, so
			// checkout should have been called first.
			String uuid = node.getProperty(Property.JCR_UUID).getString();
			node = transformPageDataToNode(pageData, session_.getNodeByIdentifier(uuid));
			session_.save();
		}
		// Each checkin records a new version; category pages named by the stored categories are
		// then created if missing.
		versionMgr.checkin(node.getPath());
		createCategoryPages(node);

		String uuid = node.getProperty(Property.JCR_UUID).getString();
		// The returned PageData wraps the node fetched again by UUID, reflecting the saved,
		// checked-in state.
		return new PageData(session_.getNodeByIdentifier(uuid));
	}


	/**
	 * ノードのチェックアウトをキャンセルしチェックアウト元に戻す
	 * @param pageData チェックアウトをキャンセルするノード
	 * @throws Exception パスの取得、チェックインエラー
	 */
	public void cancelCheckout(PageData pageData)  throws Exception {
		Node node = pageData.getNode();
		if (node != null) {
			Workspace workspace = session_.getWorkspace();
			VersionManager versionMgr = workspace.getVersionManager();
			String path = node.getPath();
			// Only a checked-out node is restored; restoring its base version with removeExisting
			// true discards the changes made since the last checkin.
			if(versionMgr.isCheckedOut(path)) {
				versionMgr.restore(versionMgr.getBaseVersion(path), true);
			}
		}
	}

	/**
	 * ページを削除する
	 * @param pageData 削除ページ
	 * @throws Exception 削除できない
	 */
	public void deletePage(PageData pageData) throws Exception {
		// The removal is saved at once, so cancelCheckout cannot undo it.
		pageData.getNode().remove();
		session_.save();
	}


	/**
	 * セッションをリフレッシュ(最新の情報にアップデート)する
	 * @throws RepositoryException エラー
	 */
	public void refreshSession() throws RepositoryException {
		// false discards pending unsaved changes rather than keeping them while reloading.
		session_.refresh(false);
	}

	private void setSystemProperties() throws Exception {
		SettingManager settingMgr = SettingManager.getInstance();

		String macAddress = getMacAddress();
		String username = System.getProperty("user.name");
		String approot = settingMgr.get("wikiroot");
		String partyName = settingMgr.getSelectedParty();

		// The cluster id joins the hash of the MAC string, the selected party and the OS user
		// name; e.g. hash 12345, party team and user user1 give "12345-team-user1".
		System.setProperty("cluster.id", String.valueOf(macAddress.hashCode()) + "-" + partyName + "-" + username);
		System.setProperty("wiki.root", approot);

		if (settingMgr.get("clustersetting").equals("true")) {
			System.setProperty("party.name", partyName);
			System.setProperty("cluster.setting", "TRUE");
			System.setProperty("dbserver.url", settingMgr.get("dbserverurl"));
			System.setProperty("dbserver.port", settingMgr.get("dbserverport"));
			System.setProperty("jdbc.driver", settingMgr.get("jdbcdriver"));

		} else {
			// In local mode the database properties are still defined, as empty strings.
			System.setProperty("cluster.setting", "FALSE");
			System.setProperty("dbserver.url", "");
			System.setProperty("dbserver.port", "");
			System.setProperty("jdbc.driver", "");
		}
	}

	private String getMacAddress() throws Exception {

		StringBuffer buf = new StringBuffer();
		// Takes the first interface not named "lo" that reports a hardware address; each byte
		// becomes two uppercase hex digits plus a dash, so bytes 0x00 0x1A give "00-1A-". With no
		// such interface the result is empty.
		for (Enumeration<NetworkInterface> nicList = NetworkInterface.getNetworkInterfaces();
				nicList.hasMoreElements();) {
			NetworkInterface nic = nicList.nextElement();
			if (!(nic.getName().equals("lo"))) {
				byte[] macAddress = nic.getHardwareAddress();
				if (macAddress != null) {
					for (byte b : macAddress) {
						buf.append(String.format("%02X-", b));
					}
					break;
				}
			}
		}
		return buf.toString();
	}


	private void createCategoryPages(Node node) throws Exception {
		Workspace workspace = session_.getWorkspace();
		VersionManager versionMgr = workspace.getVersionManager();
		Value[] categories = node.getProperty(PROPERTY_category).getValues();

		for (Value category : categories) {
			String title = category.getString();
			// Empty values, such as the placeholder stored for pages without categories, create no
			// page.
			if (title.isEmpty() == false) {
				HashMap<String, PageData> map = queryPageTitle(title, WikiRepository.PROPERTY_CATEGORY);
				// A Category page is created only when no page with that title exists in the
				// Category namespace, so repeated checkins do not duplicate it.
				if (map.size() == 0) {
					PageData pageData = new PageData();
					pageData.setNamespace(WikiRepository.PROPERTY_CATEGORY);
					pageData.setTitle(title);
					Node categoryNode = addPageNode(pageData);
					// The new category page is saved, then checked out and checked in, which gives
					// it a first version.
					session_.save();
					versionMgr.checkout(categoryNode.getPath());
					versionMgr.checkin(categoryNode.getPath());
				}
			}
		}
	}
	
	
	/**
	 * ネームスペースのリストに引数が含まれているかどうかを調べる
	 * @param namespace ネームスペース
	 * @return 真ならtrue
	 * @throws Exception パースエラー
	 */
	public boolean isContainsNamespaceList(String namespace)  throws Exception {
		Node root = session_.getRootNode();
		Node wikiroot = root.getNode(NODE_WIKIROOT);
		Node namespaceNode = wikiroot.getNode(NODE_NAMESPACE);
		Value[] list = namespaceNode.getProperty(PROPERTY_NAMESPACE).getValues();

		boolean isContains = false;
		// Comparison is exact and case-sensitive; the first match ends the loop.
		for(Value entry : list) {
			if(entry.getString().equals(namespace)) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}
	
	
	/**
	 * Expects the UUID to match a page: an empty result makes next() throw NoSuchElementException.
	 * getAllVersions also includes the root version created with the history.
	 */
	public VersionIterator getVersionHistory(String uuid) throws Exception {
		HashMap<String, PageData> nodeMap = queryPageUUID(uuid);
		PageData pageData = nodeMap.values().iterator().next();
		Node node = pageData.getNode();
		
		Workspace workspace = session_.getWorkspace();
		VersionManager versionMgr = workspace.getVersionManager();
		
		VersionHistory versionHistory = versionMgr.getVersionHistory(node.getPath());
		return versionHistory.getAllVersions();
	}
	
	

	/**
	 * SystemViewファイルをリポジトリにインポートする
	 * @param inputFile ファイル
	 * @throws Exception 読み込み失敗
	 */
	public void importSystemView(File inputFile) throws Exception {
		FileInputStream inStream = new FileInputStream(inputFile);
		try {
			Node root = session_.getRootNode();
			Node wikiroot = root.getNode(NODE_WIKIROOT);
			Node pagesNode = wikiroot.getNode(NODE_PAGES);
			// Imported nodes go under the pages container; a node whose UUID already exists
			// replaces the existing node rather than causing a failure.
			session_.importXML(pagesNode.getPath(), inStream, ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
			session_.save();
			
			
			Node namespaceNode = wikiroot.getNode(NODE_NAMESPACE);
			Value[] namespaces = namespaceNode.getProperty(PROPERTY_NAMESPACE).getValues();
			
			// Every page in a listed namespace is checked out and checked in again, which records
			// a version and creates missing category pages; pages whose namespace is not in the
			// list are not visited.
			for(Value namespace : namespaces) {
				HashMap<String, PageData> map = queryPageNamespace(namespace.getString());
				Iterator<PageData> iter = map.values().iterator();
				
				while(iter.hasNext()) {
					PageData pageData = iter.next();
					checkout(pageData);
					checkin(pageData);
				}
			}
			
		} finally {
			// The stream is closed in finally whether the import succeeds or throws.
			inStream.close();
		}
	}
	
	
	/**
	 * Wikiリポジトリの内容をシステムビュー形式でファイル出力する
	 * @param outputFile 出力するファイル
	 * @throws Exception ファイル出力エラー
	 */
	public void exportSystemView(File outputFile) throws Exception {
		FileOutputStream outStream = new FileOutputStream(outputFile);
		
		try {
			Node root = session_.getRootNode();
			Node wikiroot = root.getNode(NODE_WIKIROOT);
			Node pagesNode = wikiroot.getNode(NODE_PAGES);
			// skipBinary false and noRecurse false write the whole pages subtree, including file
			// binaries; the namespace list is not exported.
			session_.exportSystemView(pagesNode.getPath(), outStream, false, false);
		} finally {
			outStream.close();
		}
	}
	
}
