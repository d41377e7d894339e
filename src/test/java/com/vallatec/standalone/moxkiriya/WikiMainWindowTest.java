/*
 * Drives the main window of a local party the way its menus, links and buttons do. It calls the
 * controller's handlers on the JavaFX thread, then reads back the web view, the scene's nodes and
 * the stored pages. Each test opens a fresh stage on the party named mainwin and hides every
 * window afterwards, but the party's repository persists between tests, so checks compare counts
 * or look for pages the test made. A handler that opens a modal dialog blocks until the dialog
 * closes, so it is started with later; the test thread then finds the dialog, presses a button and
 * waits on the handler's future.
 */
package com.vallatec.standalone.moxkiriya;

import static com.vallatec.standalone.moxkiriya.WikiTestSupport.fx;
import static com.vallatec.standalone.moxkiriya.WikiTestSupport.later;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The main window's jobs, through its handlers as its menus, links and buttons call them.
 */
class WikiMainWindowTest {
	/**
	 * One engine is shared by the window and the test, so a page checked in here appears in the
	 * window once the controller reloads.
	 */
	private WikiEngine engine_;
	private Stage stage_;
	private WikiMainWindow window_;
	/**
	 * Handlers are called directly on this controller, passing null where they take an event.
	 */
	private WikiMainWindowController controller_;

	@BeforeAll
	static void startToolkit() {
		WikiTestSupport.startToolkit();
	}

	@BeforeEach
	void openWindow() throws Exception {
		engine_ = WikiTestSupport.openParty("mainwin");
		// The stage and window are made on the FX thread, and the callable returns null only so
		// that fx can wait for it.
		fx(() -> {
			stage_ = new Stage();
			window_ = new WikiMainWindow(stage_, ResourceBundle.getBundle("com.vallatec.standalone.moxkiriya.resources.messages"), engine_);
			controller_ = window_.getController();
			stage_.show();
			return null;
		});
		// Waits for MainPage's first rendering, so no test acts on a view that is still loading.
		waitText(controller_.getWebView(), "<h1>MainPage</h1>");
	}

	@AfterEach
	void closeWindow() throws Exception {
		fx(() -> {
			// The window list is copied first, because hiding a window removes it from the live
			// list being walked.
			new java.util.ArrayList<>(Window.getWindows()).forEach(Window::hide);
			return null;
		});
	}

	/** The scene of the modal dialog shown now, once it shows. */
	private static Scene dialog() throws Exception {
		// Polls up to 400 times, 50 ms apart, about 20 seconds, for a showing window whose
		// modality isn't NONE; the cast requires every listed window to be a Stage.
		for (int count = 0; count < 400; count++) {
			Scene scene = fx(() -> Window.getWindows().stream()
					.filter(w -> w.isShowing() && ((Stage) w).getModality() != Modality.NONE)
					.map(Window::getScene).findFirst().orElse(null));
			if (scene != null) {
				return scene;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog shown");
	}

	/**
	 * Fires the button on the FX thread, which runs its action handler as a click would.
	 */
	private static void press(Scene scene, String buttonId) throws Exception {
		fx(() -> {
			((Button) scene.lookup(buttonId)).fire();
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	private <T extends Node> T node(String id) {
		// The lookup is a CSS selector in the main stage's scene, and the cast is unchecked, so a
		// wrong type fails with a ClassCastException only where the caller uses the result.
		return (T) stage_.getScene().lookup(id);
	}

	/**
	 * Setting the text directly sends no key events, so only listeners on the text property see
	 * the change.
	 */
	private void type(String id, String text) throws Exception {
		fx(() -> {
			this.<TextInputControl>node(id).setText(text);
			return null;
		});
	}

	private static String waitText(WebView webView, String expected) throws Exception {
		String text = "";
		// Polls about 20 seconds, reading the HTML only once the load worker has SUCCEEDED and
		// treating it as empty until then; if the text never appears, the last HTML read becomes
		// the assertion message.
		for (int count = 0; count < 400 && !text.contains(expected); count++) {
			Thread.sleep(50);
			// Loaded means the controller has wired the page's links too.
			text = fx(() -> (webView.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED) ? ""
					: (String) webView.getEngine().executeScript("document.documentElement.innerHTML"));
		}
		assertTrue(text.contains(expected), text);
		return text;
	}

	/**
	 * Checks the page in, makes it current, reloads the view on the FX thread and waits for its
	 * heading, so a test continues only from a rendered page.
	 */
	private void show(String namespace, String title, String content) throws Exception {
		PageData pageData = new PageData();
		pageData.setNamespace(namespace);
		pageData.setTitle(title);
		pageData.setContent(content);
		PageData saved = engine_.checkin(pageData);
		fx(() -> {
			engine_.setPageDataMap(saved);
			controller_.loadWikiContent();
			return null;
		});
		waitText(controller_.getWebView(), "<h1>" + title);
	}

	private String storedContent(String title) throws Exception {
		// The session is refreshed before the query so it sees what the controller saved; the
		// first match's content is returned, and a missing title throws NoSuchElementException.
		engine_.refreshSession();
		return engine_.queryPageTitle(title).values().iterator().next().getContent();
	}

	@Test
	void newPageIsSavedAndShownButAnEmptyTitleAlertsAndStoresNothing() throws Exception {
		// The count is taken first so the untitled save can be shown to add no page.
		int pages = engine_.queryPageNamespace("Main").size();
		fx(() -> {
			controller_.onActionMenuItemNew(null);
			return null;
		});
		type("#textAreaContents", "Freshly written.");
		// Saving without a title blocks on an alert, so the save runs through later while the test
		// presses the alert's OK.
		CompletableFuture<Object> save = later(() -> {
			controller_.onActionButtonSave(null);
			return null;
		});
		press(dialog(), "#buttonOK");
		save.get(60, TimeUnit.SECONDS);
		assertEquals(pages, engine_.queryPageNamespace("Main").size());

		// With a title, the save opens no dialog, so fx can wait on it directly.
		type("#textFieldTitle", "Fresh");
		fx(() -> {
			controller_.onActionButtonSave(null);
			return null;
		});
		assertEquals("Freshly written.", storedContent("Fresh"));
		waitText(controller_.getWebView(), "Freshly written.");
	}

	@Test
	void editSavesANewVersionAndCancelLeavesThePageAsBefore() throws Exception {
		show("Main", "Edited", "before");
		fx(() -> {
			// Opens the editor on the page just shown.
			controller_.onMouseClickedHyperlinkEdit();
			return null;
		});
		type("#textAreaContents", "after");
		fx(() -> {
			controller_.onActionButtonSave(null);
			return null;
		});
		waitText(controller_.getWebView(), "after");

		fx(() -> {
			controller_.onMouseClickedHyperlinkEdit();
			return null;
		});
		type("#textAreaContents", "thrown away");
		// Cancelling a changed edit asks for confirmation; OK discards the typed text and hides
		// the editor.
		CompletableFuture<Object> cancel = later(() -> {
			controller_.onActionButtonCancel(null);
			return null;
		});
		press(dialog(), "#buttonOK");
		cancel.get(60, TimeUnit.SECONDS);
		assertFalse(this.<Node>node("#AnchorPaneEdit").isVisible());
		// The stored content is still that of the first, saved edit.
		assertEquals("after", storedContent("Edited"));
	}

	@Test
	void previewRendersTheEditorTextOfANewPage() throws Exception {
		fx(() -> {
			controller_.onActionMenuItemNew(null);
			return null;
		});
		type("#textFieldTitle", "Draft");
		type("#textAreaContents", "Not saved yet.");
		// Preview opens a window whose scene root is a WebView, and it is found among the showing
		// windows in the same FX call that opened it.
		WebView preview = fx(() -> {
			controller_.onActionButtonPreview(null);
			return (WebView) Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof WebView)
					.findFirst().get().getScene().getRoot();
		});
		waitText(preview, "Not saved yet.");
	}

	@Test
	void linksOpenAnExistingPageOrTheEditorOfAMissingOne() throws Exception {
		show("Main", "Target", "the target");
		show("Main", "Linking", "[[Target]] and [[:Category:Unmade]]");
		// The link is clicked by script inside the page, so the controller's own wiring of page
		// links handles it.
		fx(() -> controller_.getWebView().getEngine().executeScript("document.querySelector('a[href=\"Target\"]').click()"));
		waitText(controller_.getWebView(), "the target");

		show("Main", "Linking again", "[[:Category:Unmade]]");
		// A link to a page that doesn't exist carries the class noexist; clicking it opens the
		// editor with the title and namespace taken from the link, Unmade in Category here.
		fx(() -> controller_.getWebView().getEngine().executeScript("document.querySelector('a.noexist').click()"));
		assertTrue(this.<Node>node("#AnchorPaneEdit").isVisible());
		assertEquals("Unmade", this.<TextField>node("#textFieldTitle").getText());
		// The editor pane's user data holds the PageData being edited.
		assertEquals("Category", ((PageData) this.<Node>node("#AnchorPaneEdit").getUserData()).getNamespace());
	}

	@Test
	void backForwardReloadAndHomeWalkThePagesVisited() throws Exception {
		show("Main", "Walked", "walked to");
		// Walked was shown after MainPage, so Back returns to MainPage and Forward to Walked,
		// after which Forward is disabled because nothing lies ahead.
		fx(() -> {
			controller_.onActionButtonBack(null);
			return null;
		});
		waitText(controller_.getWebView(), "<h1>MainPage</h1>");
		fx(() -> {
			controller_.onActionButtonForward(null);
			return null;
		});
		waitText(controller_.getWebView(), "walked to");
		assertTrue(this.<Button>node("#webViewMenuAnchorPaneButtonForward").isDisabled());
		fx(() -> {
			controller_.onActionButtonReload(null);
			return null;
		});
		waitText(controller_.getWebView(), "walked to");
		fx(() -> {
			controller_.onActionButtonHome(null);
			return null;
		});
		waitText(controller_.getWebView(), "<h1>MainPage</h1>");
		// Back is still enabled after Home, since visited pages lie behind the home page.
		assertFalse(this.<Button>node("#webViewMenuAnchorPaneButtonBack").isDisabled());
	}

	@Test
	void searchListsThePagesHoldingTheWordAndAnEmptyFieldDoesNothing() throws Exception {
		show("Main", "Sought", "a wombat lives here");
		show("Main", "Sought too", "another wombat");
		type("#webViewMenuAnchorPaneTextFieldSearchWiki", "wombat");
		fx(() -> {
			controller_.onActionButtonSearch(null);
			return null;
		});
		// The hits are rendered as links to their pages.
		waitText(controller_.getWebView(), "<a href=\"Sought\"");
		// The hit map is kept so the empty search can be shown, by identity, to leave it in place.
		Object hits = engine_.getPageDataMap();
		type("#webViewMenuAnchorPaneTextFieldSearchWiki", "");
		fx(() -> {
			controller_.onActionButtonSearch(null);
			return null;
		});
		assertSame(hits, engine_.getPageDataMap());
	}

	@Test
	void pageListDeletesTheCheckedPagesAndMakesMainPageAgain() throws Exception {
		show("Main", "Doomed", "soon gone");
		// The table is fetched before the page list opens; rows are checked through each item's
		// check property.
		TableView<PageData> table = node("#tableViewContentList");
		fx(() -> {
			controller_.onMouseClickedHyperlinkPageList();
			table.getItems().stream().filter(p -> p.getTitle().equals("Doomed")).findFirst().get().checkProperty().set(true);
			controller_.onActionButtonDeletePages(null);
			return null;
		});
		assertEquals(0, engine_.queryPageTitle("Doomed").size());

		// The first column's header graphic is the select-all box; deleting every Main page leaves
		// a freshly made MainPage as the only one.
		fx(() -> {
			controller_.onMouseClickedHyperlinkPageList();
			((CheckBox) table.getColumns().get(0).getGraphic()).setSelected(true);
			controller_.onActionButtonDeletePages(null);
			return null;
		});
		assertEquals("MainPage", engine_.queryPageNamespace("Main").values().iterator().next().getTitle());
		assertEquals(1, engine_.queryPageNamespace("Main").size());
	}

	@Test
	void historyListsTheVersionsAndOpensAnOldOne() throws Exception {
		show("Main", "Versioned", "first words");
		fx(() -> {
			controller_.onMouseClickedHyperlinkEdit();
			return null;
		});
		type("#textAreaContents", "second words");
		ListView<?> list = node("#webViewHistoryListView");
		fx(() -> {
			// Save and history run in one FX call; the list then holds two versions, one from show
			// and one from the edit.
			controller_.onActionButtonSave(null);
			controller_.onMouseClickedWebViewHyperlinkHistory();
			return null;
		});
		assertEquals(2, list.getItems().size());
		fx(() -> {
			// layout makes the list build its cells so that the first cell's hyperlink can be
			// looked up and fired; that cell opens the older text.
			list.layout();
			((Hyperlink) ((ListCell<?>) list.lookup(".list-cell")).getGraphic()).fire();
			return null;
		});
		assertEquals("first words", this.<TextArea>node("#webViewHistorytextAreaContents").getText());
		// The first breadcrumb leads back from a version's text to the version list.
		fx(() -> {
			((Hyperlink) this.<javafx.scene.layout.FlowPane>node("#webViewHistoryBreadcrumbsPane").getChildren().get(0)).fire();
			return null;
		});
		assertTrue(list.isVisible());

		// A page with a single version reuses the list's cells, and exactly one cell may still
		// carry a link.
		show("Main", "Once", "one version");
		long linked = fx(() -> {
			controller_.onMouseClickedWebViewHyperlinkHistory();
			list.layout();
			return list.lookupAll(".list-cell").stream().filter(c -> ((ListCell<?>) c).getGraphic() != null).count();
		});
		assertEquals(1, linked, "an emptied cell keeps no old link");
	}

	@Test
	void attachedImageIsStoredWithItsFilePageAndShownInAPage() throws Exception {
		// A small file with a .png name is written to be attached.
		File png = File.createTempFile("shot", ".png");
		Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		fx(() -> {
			// An edit view built for a File: title enables the file-choice button.
			controller_.buildEditView("File:shot.png");
			return null;
		});
		assertFalse(this.<Button>node("#buttonChoiceFile").isDisabled());
		// The path is typed instead of chosen, so no file chooser opens.
		type("#textFieldAttachFile", png.getPath());
		fx(() -> {
			controller_.onActionButtonSave(null);
			return null;
		});
		assertEquals("image/png", engine_.queryPageTitle("File:shot.png").values().iterator().next().getFileData().getMimeType());
		// A file of no known type is stored too.
		File unknown = File.createTempFile("notes", ".zzz");
		fx(() -> {
			controller_.buildEditView("File:notes.zzz");
			return null;
		});
		type("#textFieldAttachFile", unknown.getPath());
		fx(() -> {
			controller_.onActionButtonSave(null);
			return null;
		});
		assertEquals("application/octet-stream", engine_.queryPageTitle("File:notes.zzz").values().iterator().next().getFileData().getMimeType());
		// A page that links the image renders it inline as base64 data.
		show("Main", "Gallery", "[[File:shot.png]]");
		waitText(controller_.getWebView(), "data:image/png;base64,");
	}

	@Test
	void menusAndTheEditorOpenTheirDialogs() throws Exception {
		// The about dialog blocks its handler, so it runs through later until OK is pressed.
		CompletableFuture<Object> about = later(() -> {
			controller_.onActionMenuItemAboutMoxkiriya(null);
			return null;
		});
		press(dialog(), "#buttonOK");
		about.get(60, TimeUnit.SECONDS);

		// The category dialog adds a folder under the wiki root, checked on disk after OK.
		CompletableFuture<Object> addCategory = later(() -> {
			controller_.onActionMenuItemAddCategory(null);
			return null;
		});
		Scene scene = dialog();
		fx(() -> {
			((TextField) scene.lookup("#textFieldNewCategory")).setText("Birds");
			return null;
		});
		press(scene, "#buttonOK");
		addCategory.get(60, TimeUnit.SECONDS);
		assertTrue(new File(SettingManager.getInstance().get(SettingManager.SETTINGSKEY_WIKIROOT), "Birds").isDirectory());

		fx(() -> {
			// The attach dialog needs a page in the editor, and its label ends with that page's
			// title.
			controller_.buildEditView("Attaching");
			return null;
		});
		CompletableFuture<Object> attachFiles = later(() -> {
			controller_.onActionHyperlinkEditAttachFiles(null);
			return null;
		});
		Scene attachScene = dialog();
		assertTrue(((Label) attachScene.lookup("#labelCurrentContents")).getText().endsWith("Attaching"));
		press(attachScene, "#buttonClose");
		attachFiles.get(60, TimeUnit.SECONDS);
	}

	@Test
	void selectPartyAndExitAskBeforeDiscardingAnEdit() throws Exception {
		// An open editor makes Select party ask before discarding it; Cancel leaves the window and
		// the editor as they were.
		fx(() -> {
			controller_.onMouseClickedHyperlinkEdit();
			return null;
		});
		CompletableFuture<Object> declined = later(() -> {
			controller_.onActionMenuItemSelectParty(null);
			return null;
		});
		press(dialog(), "#buttonCancel");
		declined.get(60, TimeUnit.SECONDS);
		assertTrue(stage_.isShowing() && this.<Node>node("#AnchorPaneEdit").isVisible());

		CompletableFuture<Object> selected = later(() -> {
			controller_.onActionMenuItemSelectParty(null);
			return null;
		});
		// OK is pressed twice, first to discard the edit and then on the party dialog that
		// follows, after which the window closes with RESTART.
		press(dialog(), "#buttonOK");
		press(dialog(), "#buttonOK");
		selected.get(60, TimeUnit.SECONDS);
		assertFalse(stage_.isShowing());
		assertEquals(WikiMainWindow.CloseType.RESTART, controller_.getCloseType());
	}

	@Test
	void exitEndsTheWindowAfterTheDiscardIsConfirmed() throws Exception {
		fx(() -> {
			controller_.onMouseClickedHyperlinkEdit();
			return null;
		});
		// A confirmed discard on Exit closes the stage and records EXIT as the close type.
		CompletableFuture<Object> exit = later(() -> {
			controller_.onActionMenuItemExit(null);
			return null;
		});
		press(dialog(), "#buttonOK");
		exit.get(60, TimeUnit.SECONDS);
		assertFalse(stage_.isShowing());
		assertEquals(WikiMainWindow.CloseType.EXIT, controller_.getCloseType());
	}
}
