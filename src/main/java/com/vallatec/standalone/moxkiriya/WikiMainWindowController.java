/*
 * Drives the wiki's main window. Its reading, editing and page-list panes sit on top of one
 * another, and each handler shows one of them by switching visibility after calling the wiki
 * engine. The engine holds the current page-data map and the navigation history. loadWikiContent
 * renders the engine's parse() output into the web view and sets the edit, back and forward
 * controls from that state. An edit starts in buildEditView, which in modify mode checks the page
 * out and stores it as the edit pane's user data, and ends in Save (checkin) or a confirmed
 * discard (cancelCheckout). After each successful page load, every anchor gets a click handler
 * that routes the link to the system browser, another wiki page, a section scroll or a new-page
 * editor.
 */
package com.vallatec.standalone.moxkiriya;

import com.vallatec.standalone.moxkiriya.dialog.AboutMoxkiriyaDialog;
import com.vallatec.standalone.moxkiriya.dialog.AddCategoryDialog;
import com.vallatec.standalone.moxkiriya.dialog.AlertDialog;
import com.vallatec.standalone.moxkiriya.dialog.DialogBase;
import com.vallatec.standalone.moxkiriya.dialog.DialogBase.CloseType;
import com.vallatec.standalone.moxkiriya.dialog.EditAttachFilesDialog;
import com.vallatec.standalone.moxkiriya.dialog.SelectPartyDialog;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker.State;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.jcr.NodeIterator;
import javax.jcr.version.Version;
import javax.jcr.version.VersionIterator;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class WikiMainWindowController implements Initializable {

	/**
	 * 編集モード
	 *
	 */
	private enum EditMode {
		/** 編集中ではない状態 */
		NONE,
		/** 新規作成 */
		NEW,
		/** 変更 */
		MODIFY
	}

	/**
	 * Owner of every dialog and file chooser opened here. Hiding it ends this window's run, and
	 * closeType_ then tells the caller what comes next.
	 */
	private Stage stage_;

	private ResourceBundle resourceBundle_;

	private WikiEngine wikiEngine_;

	/**
	 * Created in initialize and shared with the preview window through setMainWindowController.
	 * Save, confirmed cancel and exit-while-editing all hide it.
	 */
	private WikiPreviewWindow previewWindow_ = null;

	@FXML
	private MenuItem menuItemNew;

	@FXML
	private MenuItem menuItemImport;

	@FXML
	private MenuItem menuItemExport;

	@FXML
	private MenuItem menuItemExit;

	@FXML
	private MenuItem menuItemSelectParty;

	@FXML
	private MenuItem menuItemAboutMoxkiriya;

	@FXML
	private MenuItem menuItemAddCategory;

	@FXML
	private Hyperlink choiceViewHyperlinkReading;

	@FXML
	private Hyperlink choiceViewHyperlinkPageList;

	@FXML
	private Hyperlink choiceViewHyperlinkEdit;

	@FXML
	private ImageView ImageViewLoading;

	@FXML
	private AnchorPane AnchorPaneWebView;

	@FXML
	private Button webViewMenuAnchorPaneButtonBack;

	@FXML
	private Button webViewMenuAnchorPaneButtonForward;

	@FXML
	private Button webViewMenuAnchorPaneButtonReload;

	@FXML
	private Button webViewMenuAnchorPaneButtonHome;

	@FXML
	private TextField webViewMenuAnchorPaneTextFieldSearchWiki;

	@FXML
	private Button webViewMenuAnchorPaneButtonSearch;

	@FXML
	private Hyperlink webViewHyperlinkMain;

	@FXML
	private Hyperlink webViewHyperlinkHistory;

	@FXML
	private AnchorPane webViewAnchorPaneMain;

	@FXML
	private WebView webView;

	@FXML
	private AnchorPane webViewAnchorPaneHistory;

	@FXML
	private FlowPane webViewHistoryBreadcrumbsPane;

	@FXML
	private ListView<VersionHistoryListItem> webViewHistoryListView;

	@FXML
	private AnchorPane webViewHistoryAnchorPaneContent;

	@FXML
	private TextField webViewHistoryTextFieldTitle;

	@FXML
	private TextArea webViewHistorytextAreaContents;

	@FXML
	private AnchorPane AnchorPaneEdit;

	@FXML
	private TextField textFieldTitle;

	@FXML
	private TextArea textAreaContents;

	@FXML
	private Label labelAttacheFile;

	@FXML
	private TextField textFieldAttachFile;

	@FXML
	private Button buttonChoiceFile;

	@FXML
	private Hyperlink hyperlinkEditAttachFiles;

	@FXML
	private Button buttonPreview;

	@FXML
	private Button buttonSave;

	@FXML
	private Button buttonCancel;

	@FXML
	private AnchorPane AnchorPaneContentList;

	@FXML
	private ComboBox<String> comboBoxNamespace;

	@FXML
	private Hyperlink hyperlinkRedraw;

	@FXML
	private TableView<PageData> tableViewContentList;

	@FXML
	private TableColumn<PageData, Boolean> tableColumnCheck;

	@FXML
	private TableColumn<PageData, String> tableColumnTitle;

	@FXML
	private TableColumn<PageData, String> tableColumnContent;

	@FXML
	private TableColumn<PageData, String> tableColumnRefs;

	@FXML
	private Button buttonDeletePages;

	/**
	 * Header check box of the check column. The listener added in initialize copies its state onto
	 * the check property of every row currently in the table.
	 */
	private CheckBox checkBoxAll_;

	/**
	 * NONE outside an edit. NEW lets Save create a fresh Main page when the edit pane carries no
	 * page data. Every save and every confirmed discard resets it to NONE.
	 */
	private EditMode editMode_ = EditMode.NONE;

	/**
	 * Starts as EXIT. Import and party selection switch it to RESTART before hiding the stage, so
	 * getCloseType, read once the window has closed, tells whether to reopen.
	 */
	private WikiMainWindow.CloseType closeType_ = WikiMainWindow.CloseType.EXIT;

	public WikiMainWindow.CloseType getCloseType() {
		return closeType_;
	}

	public void setStage(Stage stage) {
		this.stage_ = stage;
	}

	public void setWikiEngine(WikiEngine wikiEngine) {
		this.wikiEngine_ = wikiEngine;
	}

	public WikiEngine getWikiEngine() {
		return this.wikiEngine_;
	}

	/**
	 * プレビューウィンドウを非表示にする
	 */
	public void hidePreviewWindow() {
		previewWindow_.hide();
	}


	@FXML
	public void onActionMenuItemNew(ActionEvent event) {
		// Both fields are cleared first. buildEditView("") then enters NEW mode with no page data,
		// because an empty title skips the namespace parsing.
		this.textFieldTitle.clear();
		this.textAreaContents.clear();
		this.buildEditView("");
	}

	@FXML
	public void onActionMenuItemImport(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(resourceBundle_.getString("key.ImportDialog.Title"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("XML Files", "*.xml")
				);
		File selectedFile = fileChooser.showOpenDialog(stage_);
		if (selectedFile != null) {
			// Set before the import runs, so the failure path, which also hides the stage, still
			// leads to a reopen.
			closeType_ = WikiMainWindow.CloseType.RESTART;
			try {
				wikiEngine_.importSystemView(selectedFile);
				AlertDialog dialog = new AlertDialog(AlertDialog.MessageType.SuccessImport);
				dialog.showDialog(stage_, resourceBundle_);
				// The window is hidden after an import whether it succeeds or fails, and opens again
				// (RESTART) on the party's pages.
				stage_.hide();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					AlertDialog dialog = new AlertDialog(AlertDialog.MessageType.FailureImport);
					dialog.showDialog(stage_, resourceBundle_);
					stage_.hide();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@FXML
	public void onActionMenuItemExport(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(resourceBundle_.getString("key.ExportDialog.Title"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("XML Files", "*.xml")
				);
		// A cancelled save dialog returns null and nothing happens. An export never changes
		// closeType_, so the window stays open afterwards.
		File selectedFile = fileChooser.showSaveDialog(stage_);
		if (selectedFile != null) {
			try {
				wikiEngine_.exportSystemView(selectedFile);
				AlertDialog dialog = new AlertDialog(AlertDialog.MessageType.SuccessExport);
				dialog.showDialog(stage_, resourceBundle_);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					AlertDialog dialog = new AlertDialog(AlertDialog.MessageType.FailureExport);
					dialog.showDialog(stage_, resourceBundle_);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@FXML
	public void onActionMenuItemExit(ActionEvent event) {
		try {
			// Only an open edit triggers the prompt. Declining leaves the edit, the checkout and
			// the window untouched, while accepting releases the checkout before the stage is
			// hidden.
			if (this.AnchorPaneEdit.isVisible()) {
				if (showConfirmEditCancelDialog() == CloseType.OK) {
					editMode_ = EditMode.NONE;
					wikiEngine_.cancelCheckout();
					previewWindow_.hide();
					stage_.hide();
				}
			} else {
				stage_.hide();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionMenuItemSelectParty(ActionEvent event) {
		try {
			if (this.AnchorPaneEdit.isVisible()) {
				// Declining the discard prompt keeps the edit and shows no party dialog.
				if (showConfirmEditCancelDialog() != CloseType.OK) {
					return;
				}
				editMode_ = EditMode.NONE;
				wikiEngine_.cancelCheckout();
			}
			SelectPartyDialog selectPartyDialog = new SelectPartyDialog();
			// The edit may already have been discarded above. The window only closes for a restart
			// when the party dialog itself returns OK.
			if (selectPartyDialog.showDialog(stage_, resourceBundle_) == CloseType.OK) {
				closeType_ = WikiMainWindow.CloseType.RESTART;
				stage_.hide();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionMenuItemAboutMoxkiriya(ActionEvent event) {
		try {
			DialogBase dialog = new AboutMoxkiriyaDialog();
			dialog.showDialog(stage_, resourceBundle_);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionMenuItemAddCategory(ActionEvent event) {
		try {
			new AddCategoryDialog().showDialog(stage_, resourceBundle_);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonSearch(ActionEvent event) {
		try {
			String key = this.webViewMenuAnchorPaneTextFieldSearchWiki.getText();
			// Empty search text does nothing. The hit map becomes the engine's current page set,
			// so for example three hits make loadWikiContent disable the edit link, because the
			// map size is not 1.
			if (!key.isEmpty()) {
				HashMap<String, PageData> map = wikiEngine_.queryPageFullTextSearch(key);
				wikiEngine_.setPageDataMap(map);
				this.loadWikiContent();
				this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
				this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
				this.webViewAnchorPaneMain.setVisible(true);
				this.webViewAnchorPaneHistory.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onMouseClickedHyperlinkReading() {
		try {
			// Preset to OK so that, outside an edit, the view switches without any prompt.
			CloseType closeType = CloseType.OK;
			if (this.AnchorPaneEdit.isVisible()) {
				closeType = showConfirmEditCancelDialog();
			}
			if (closeType == CloseType.OK) {
				editMode_ = EditMode.NONE;
				wikiEngine_.cancelCheckout();

				// This runs while the edit or list pane is still visible, so it picks the page
				// being edited or the selected table row. A null result keeps the engine's current
				// map, and the page last loaded is shown again.
				PageData pageData = getSelectingPageData();
				if (pageData != null) {
					wikiEngine_.setPageDataMap(pageData);
				}

				menuItemNew.setDisable(false);
				this.loadWikiContent();
				this.AnchorPaneEdit.setVisible(false);
				this.AnchorPaneContentList.setVisible(false);
				this.AnchorPaneWebView.setVisible(true);
				this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
				this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
				this.webViewAnchorPaneMain.setVisible(true);
				this.webViewAnchorPaneHistory.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onMouseClickedHyperlinkEdit() {
		try {
			// The session is refreshed before buildEditView reads the current page and checks it
			// out.
			wikiEngine_.refreshSession();
			this.buildEditView(EditMode.MODIFY, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onMouseClickedHyperlinkPageList() {
		try {
			CloseType closeType = CloseType.OK;
			if (this.AnchorPaneEdit.isVisible()) {
				closeType = showConfirmEditCancelDialog();
			}
			if (closeType == CloseType.OK) {
				editMode_ = EditMode.NONE;
				wikiEngine_.cancelCheckout();
				// Must run before buildTableViewPageList, which queries pages by the combo box's
				// selected namespace. Rebuilding the combo box selects Main when it is listed.
				this.buildComboBoxNamespace();
				this.buildTableViewPageList();
				this.AnchorPaneWebView.setVisible(false);
				this.AnchorPaneEdit.setVisible(false);
				this.AnchorPaneContentList.setVisible(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonBack(ActionEvent event) {
		try {
			// The engine returns already-rendered content for the previous history entry, so this
			// skips parse(). The rest repeats loadWikiContent's control updates and also resets
			// the main/history tabs.
			String content = wikiEngine_.back();
			WebEngine webEngine = webView.getEngine();
			webEngine.loadContent(content);

			HashMap<String, PageData> map = wikiEngine_.getPageDataMap();
			// Editing is possible only when exactly one page is current. For example, a back step
			// onto a two-hit search result gives size 2 and disables the edit link.
			boolean cannotEdit = map.size() != 1;
			choiceViewHyperlinkEdit.setDisable(cannotEdit);

			menuItemNew.setDisable(false);
			this.AnchorPaneEdit.setVisible(false);
			this.AnchorPaneContentList.setVisible(false);
			this.AnchorPaneWebView.setVisible(true);
			this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
			this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
			this.webViewAnchorPaneMain.setVisible(true);
			this.webViewAnchorPaneHistory.setVisible(false);
			this.webViewMenuAnchorPaneButtonBack.setDisable(!wikiEngine_.canBack());
			this.webViewMenuAnchorPaneButtonForward.setDisable(!wikiEngine_.canForward());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonForward(ActionEvent event) {
		try {
			String content = wikiEngine_.forward();
			WebEngine webEngine = webView.getEngine();
			webEngine.loadContent(content);

			HashMap<String, PageData> map = wikiEngine_.getPageDataMap();
			boolean cannotEdit = map.size() != 1;
			choiceViewHyperlinkEdit.setDisable(cannotEdit);

			menuItemNew.setDisable(false);
			this.AnchorPaneEdit.setVisible(false);
			this.AnchorPaneContentList.setVisible(false);
			this.AnchorPaneWebView.setVisible(true);
			this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
			this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
			this.webViewAnchorPaneMain.setVisible(true);
			this.webViewAnchorPaneHistory.setVisible(false);
			this.webViewMenuAnchorPaneButtonBack.setDisable(!wikiEngine_.canBack());
			this.webViewMenuAnchorPaneButtonForward.setDisable(!wikiEngine_.canForward());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonReload(ActionEvent event) {
		try {
			wikiEngine_.refreshSession();
			this.loadWikiContent();
			this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
			this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
			this.webViewAnchorPaneMain.setVisible(true);
			this.webViewAnchorPaneHistory.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonHome(ActionEvent event) {
		try {
			// Home always means the page titled MainPage.
			wikiEngine_.setPageDataMap("MainPage");
			this.loadWikiContent();
			this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
			this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
			this.webViewAnchorPaneMain.setVisible(true);
			this.webViewAnchorPaneHistory.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onMouseClickedHyperlinkRedraw() {
		try {
			buildTableViewPageList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onMouseClickedWebViewHyperlinkMain() {
		this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
		this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
		this.webViewAnchorPaneMain.setVisible(true);
		this.webViewAnchorPaneHistory.setVisible(false);
	}

	@FXML
	public void onMouseClickedWebViewHyperlinkHistory() {
		try {
			ObservableList<Node> breadcrumbsList = this.webViewHistoryBreadcrumbsPane.getChildren();
			// The breadcrumb trail is reset to a single plain label for the list level. Opening an
			// entry later rebuilds it with a link back.
			breadcrumbsList.clear();
			breadcrumbsList.add(createBreadcrumbsLabel("key.History.Breadcrumbs.List"));

			ObservableList<VersionHistoryListItem> list = this.webViewHistoryListView.getItems();
			list.clear();
			VersionIterator versionIter = wikiEngine_.getVersionHistory();
			// The first version the iterator yields is skipped. Each remaining version adds one
			// list item per child node, and all of them are stamped with that version's creation
			// time.
			versionIter.skip(1);
			while (versionIter.hasNext()) {
				Version version = versionIter.nextVersion();
				NodeIterator nodeIter = version.getNodes();
				while (nodeIter.hasNext()) {
					javax.jcr.Node node = nodeIter.nextNode();
					list.add(new VersionHistoryListItem(version.getCreated().getTime(), node));
				}
			}

			this.webViewHyperlinkMain.setId("webViewMainHyperlinkInactive");
			this.webViewHyperlinkHistory.setId("webViewMainHyperlinkActive");
			this.webViewAnchorPaneMain.setVisible(false);
			this.webViewAnchorPaneHistory.setVisible(true);
			this.webViewHistoryListView.setVisible(true);
			this.webViewHistoryAnchorPaneContent.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonDeletePages(ActionEvent event) {
		try {
			ObservableList<PageData> pageDataList = tableViewContentList.getItems();
			// Every row whose check box is set is deleted, one engine call per page.
			for (PageData pageData : pageDataList) {
				if (pageData.checkProperty().getValue()) {
					wikiEngine_.deletePage(pageData);
				}
			}
			HashMap<String, PageData> map = wikiEngine_.queryPageTitle("MainPage");
			// If deleting removed MainPage, an empty MainPage is checked in under Main. This
			// guarantees that the setPageDataMap("MainPage") below has a page to show.
			if (map.size() < 1) {
				PageData pageData = new PageData();
				pageData.setNamespace("Main");
				pageData.setTitle("MainPage");
				pageData = wikiEngine_.checkin(pageData);
			}
			// The navigation history is cleared, and the view returns to MainPage instead of to a
			// page that may have been deleted.
			wikiEngine_.clearHistory();
			wikiEngine_.setPageDataMap("MainPage");
			this.loadWikiContent();
			this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
			this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
			this.webViewAnchorPaneMain.setVisible(true);
			this.webViewAnchorPaneHistory.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonChoiceFile(ActionEvent event) {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Select " + textFieldTitle.getText());
			File file = fileChooser.showOpenDialog(stage_);
			if (file != null) {
				// Only the path is kept here. The file itself is attached at Save or preview time
				// through setFileData.
				textFieldAttachFile.setText(file.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the attached files of the edited page, in wikiroot/namespace/title.
	 */
	@FXML
	public void onActionHyperlinkEditAttachFiles(ActionEvent event) {
		try {
			PageData editData = (PageData) this.AnchorPaneEdit.getUserData();
			// A page begun with File > New has no user data and is taken to be in Main, matching
			// what Save assigns.
			String namespace = (editData == null) ? WikiRepository.PROPERTY_MAIN : editData.getNamespace();
			File contentDir = new File(SettingManager.getInstance().get(SettingManager.SETTINGSKEY_WIKIROOT),
					namespace + "/" + this.textFieldTitle.getText());
			new EditAttachFilesDialog(contentDir).showDialog(stage_, resourceBundle_);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonPreview(ActionEvent event) {
		try {
			// The repository is handed to the preview window on every click, just before it is
			// shown.
			previewWindow_.setWikiRepository(wikiEngine_.getWikiRepository());
			previewWindow_.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonSave(ActionEvent event) {
		try {
			String title = this.textFieldTitle.getText();
			// An empty title shows a window-modal alert in a utility stage owned by this window.
			// Nothing is saved and the edit stays open.
			if (title.isEmpty()) {
				Stage stage = new Stage(StageStyle.UTILITY);
				stage.initOwner(stage_);
				stage.initModality(Modality.WINDOW_MODAL);
				AlertDialog alertDialog = new AlertDialog(AlertDialog.MessageType.AlertTitleEmpty);
				alertDialog.showDialog(stage, resourceBundle_);
			} else {
				PageData pageData = (PageData) this.AnchorPaneEdit.getUserData();
				// Only File > New leaves the user data null, because modify mode and titled NEW
				// mode both store a page. Such a page is created in Main.
				if ((editMode_ == EditMode.NEW) && (pageData == null)) {
					pageData = new PageData();
					pageData.setNamespace("Main");
				}
				// The title comes from the text field, so a renamed page keeps its namespace, uuid
				// and other data from the stored object.
				pageData.setTitle(title);
				pageData.setContent(this.textAreaContents.getText());
				String filename = this.textFieldAttachFile.getText();
				if (!filename.isEmpty()) {
					pageData.setFileData(new File(filename));
				}
				// The page returned by checkin becomes the engine's current page, and
				// loadWikiContent then renders it.
				pageData = wikiEngine_.checkin(pageData);
				editMode_ = EditMode.NONE;
				previewWindow_.hide();
				wikiEngine_.setPageDataMap(pageData);
				this.loadWikiContent();
				menuItemNew.setDisable(false);
				this.AnchorPaneWebView.setVisible(true);
				this.AnchorPaneEdit.setVisible(false);
				this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
				this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
				this.webViewAnchorPaneMain.setVisible(true);
				this.webViewAnchorPaneHistory.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonCancel(ActionEvent event) {
		try {
			// Cancel always asks, unlike the view links, which ask only while the edit pane is
			// visible.
			if (showConfirmEditCancelDialog() == CloseType.OK) {
				editMode_ = EditMode.NONE;
				wikiEngine_.cancelCheckout();
				previewWindow_.hide();
				menuItemNew.setDisable(false);
				this.AnchorPaneWebView.setVisible(true);
				this.AnchorPaneEdit.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the dialog's close type. Every caller treats only OK as consent to discard.
	 */
	private CloseType showConfirmEditCancelDialog() throws Exception {
		AlertDialog alertDialog = new AlertDialog(AlertDialog.MessageType.ConfirmEditCancel);
		return alertDialog.showDialog(stage_, resourceBundle_);
	}

	/**
	 * ページが未作成の場合は新規作成画面にする
	 *
	 * @param title ページ名
	 */
	public void buildEditView(String title) {
		this.buildEditView(EditMode.NEW, title);
	}

	/**
	 * Modify mode edits the engine's current page. NEW mode with a title prepares an unsaved page,
	 * and NEW mode without a title leaves the page data null for Save to fill.
	 */
	public void buildEditView(EditMode editMode, String title) {
		try {
			String content = "";
			String namespace = "";
			editMode_ = editMode;
			if (editMode == EditMode.MODIFY) {
				HashMap<String, PageData> map = wikiEngine_.getPageDataMap();
				// Takes the first map entry. The edit link is enabled only when the map holds
				// exactly one page, so this is that page.
				PageData pageData = map.values().iterator().next();
				this.AnchorPaneEdit.setUserData(pageData);
				// The page is checked out here. Save's checkin or a later cancelCheckout ends the
				// checkout.
				wikiEngine_.checkout();

				title = pageData.getTitle();
				content = pageData.getContent();
				namespace = pageData.getNamespace();
			} else {
				this.AnchorPaneEdit.setUserData(null);
				// A title such as "File:logo.png" splits at its first colon into namespace "File"
				// and title "logo.png". The namespace is applied only if the engine lists it. For
				// example, "Foo:Bar" with Foo unknown becomes title "Bar" in Main.
				if ((editMode_ == EditMode.NEW) && (!title.isEmpty())) {
					PageData pageData = new PageData();
					String pageTitle = title;
					pageData.setNamespace("Main");
					if (title.contains(":")) {
						namespace = title.substring(0, title.indexOf(":"));
					}
					if (!namespace.isEmpty()) {
						// Skips the namespace and the colon. For "File:a:b", namespace "File" has
						// length 4, so the title starts at index 5 and is "a:b".
						pageTitle = title.substring(namespace.length() + ":".length(), title.length());
						if (wikiEngine_.isContainsNamespaceList(namespace)) {
							pageData.setNamespace(namespace);
						}
					}
					pageData.setTitle(pageTitle);
					this.AnchorPaneEdit.setUserData(pageData);
					title = pageData.getTitle();
					namespace = pageData.getNamespace();
				}
			}

			// The attachment controls are enabled only in the File namespace. The empty namespace
			// of File > New therefore disables them, and "File:logo.png" enables them.
			boolean cannotAttacheFile = !namespace.equals("File");
			this.textFieldAttachFile.setDisable(cannotAttacheFile);
			this.labelAttacheFile.setDisable(cannotAttacheFile);
			this.buttonChoiceFile.setDisable(cannotAttacheFile);

			this.textFieldTitle.setText(title);
			this.textAreaContents.setText(content);
			// Any attachment path left over from an earlier edit is cleared.
			this.textFieldAttachFile.setText("");

			menuItemNew.setDisable(true);
			this.AnchorPaneWebView.setVisible(false);
			this.AnchorPaneContentList.setVisible(false);
			this.AnchorPaneEdit.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The namespace is taken from the page set up by buildEditView; a page begun with File > New
	 * has none and is in Main, as Save makes it.
	 */
	public PageData getLatestContents() throws Exception {
		// Builds a new, unsaved PageData from whatever is currently in the editor fields. The edit
		// pane's stored page is read only for its namespace.
		PageData pageData = new PageData();
		PageData editData = (PageData) this.AnchorPaneEdit.getUserData();
		pageData.setTitle(this.textFieldTitle.getText());
		pageData.setContent(this.textAreaContents.getText());
		pageData.setNamespace((editData == null) ? WikiRepository.PROPERTY_MAIN : editData.getNamespace());
		String pathname = this.textFieldAttachFile.getText();
		// The attachment is added only when a path has been entered, so a blank field leaves the
		// file data unset.
		if ( (pathname != null) && (!pathname.isEmpty()) ) {
			pageData.setFileData(new File(pathname));
		}
		return pageData;
	}

	public void loadWikiContent() {
		try {
			WebEngine webEngine = webView.getEngine();
			// parse() renders the engine's current page map. The document load this starts also
			// fires the anchor-wiring listener set up in setLinkClickListner.
			webEngine.loadContent(wikiEngine_.parse());

			HashMap<String, PageData> map = wikiEngine_.getPageDataMap();
			// Same rule as in back and forward: zero or several current pages (e.g. a search
			// result) disable editing.
			boolean cannotEdit = map.size() != 1;
			choiceViewHyperlinkEdit.setDisable(cannotEdit);

			menuItemNew.setDisable(false);
			this.AnchorPaneEdit.setVisible(false);
			this.AnchorPaneContentList.setVisible(false);
			this.AnchorPaneWebView.setVisible(true);
			this.webViewMenuAnchorPaneButtonBack.setDisable(!wikiEngine_.canBack());
			this.webViewMenuAnchorPaneButtonForward.setDisable(!wikiEngine_.canForward());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The href is percent-decoded and the text after its first '#' becomes the section name. For
	 * example, "Page%20A#Intro" decodes to "Page A#Intro" and yields "Intro". That name is then
	 * passed to a scrollTo function in the loaded page.
	 */
	private void jumpToSectionLink(EventTarget target) throws Exception {
		HTMLAnchorElement anchor = (HTMLAnchorElement) target;
		String href = anchor.getAttribute("href");
		String pageTitle = URLDecoder.decode(href, "UTF-8");
		String sectionName = pageTitle.substring(
				pageTitle.indexOf("#") + "#".length());
		// Escape the section name so it stays a single JavaScript string literal
		String escapedSectionName = sectionName.replace("\\", "\\\\").replace("'", "\\'");
		webView.getEngine().executeScript("scrollTo('" + escapedSectionName + "')");
	}

	public WebView getWebView() {
		return webView;
	}

	public ImageView getImageViewLoading() {
		return ImageViewLoading;
	}

	/**
	 * Prefers the selected table row while the list pane is visible, then the edit pane's page. It
	 * returns null when neither pane is visible or nothing is selected.
	 */
	private PageData getSelectingPageData() throws Exception {
		PageData pageData = null;
		if (AnchorPaneContentList.isVisible()) {
			TableViewSelectionModel<PageData> selectedData =
					tableViewContentList.selectionModelProperty().getValue();
			pageData = selectedData.getSelectedItem();
		} else if (AnchorPaneEdit.isVisible()) {
			pageData = (PageData) AnchorPaneEdit.getUserData();
		}

		return pageData;
	}

	private void buildComboBoxNamespace() throws Exception {
		// The items are rebuilt from the engine's namespace list in its order, and Main is
		// selected by its index when present.
		ArrayList<String> namespaceList = wikiEngine_.getNamespaceList();
		ObservableList<String> items = comboBoxNamespace.getItems();
		items.clear();
		for (int index=0; index<namespaceList.size(); index++) {
			String item = namespaceList.get(index);
			items.add(item);
			if (item.equals("Main")) {
				comboBoxNamespace.getSelectionModel().select(index);
			}
		}
	}

	private void buildTableViewPageList() throws Exception {
		String namespace = comboBoxNamespace.getSelectionModel().getSelectedItem();
		HashMap<String, PageData> pageMap = wikiEngine_.queryPageNamespace(namespace);
		ObservableList<PageData> observableList = FXCollections.observableArrayList();
		tableViewContentList.getItems().clear();
		// Values are copied in HashMap iteration order into a new observable list that replaces
		// the table's items, so the rows are not sorted.
		for (String key : pageMap.keySet()) {
			observableList.add(pageMap.get(key));
		}
		tableViewContentList.setItems(observableList);
	}

	private void setLinkClickListner(final WebEngine webEngine) {
		// A ChangeListener on the load worker's state. It is installed once and stays in place for
		// every later loadContent call on this engine.
		webEngine.getLoadWorker().stateProperty().addListener(
			new ChangeListener<State>() {

				@Override
				public void changed(ObservableValue<? extends State> observable,
						State oldState, State newState) {
					final WebView webView = getWebView();
					// A new DOM listener is built on every state change, but it is attached to
					// anchors only after a load succeeds.
					final EventListener listener = new EventListener() {
						@Override
						public void handleEvent(org.w3c.dom.events.Event event) {
							try {
								EventTarget target = event.getCurrentTarget();
								// Every link gets preventDefault so the web view stays on the wiki
								// page (following an internal href would cancel the page the engine
								// loads). Links with an external scheme are opened in the system
								// browser instead; internal links are resolved through the wiki
								// engine.
								event.preventDefault();
								if (isExternalLink(target)) {
									externalLinkHandle(target);
								} else {
									internalLinkHandle(target);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

				    	private boolean isExternalLink(EventTarget target) {
				    		ArrayList<String> schemeList = new ArrayList<String>() {
				    			private static final long serialVersionUID = 1L;
								{
				    				add("http://");
				    				add("https://");
				    				add("file://");
				    			}
				    		};
				    		HTMLAnchorElement aElem = (HTMLAnchorElement) target;
				    		String href = aElem.getAttribute("href");
				    		boolean isExternal = false;
				    		for (String scheme : schemeList) {
				    			if (href.startsWith(scheme)) {
				    				isExternal = true;
				    				break;
				    			}
				    		}
				    		return isExternal;
				    	}

				    	private void externalLinkHandle(EventTarget target) throws Exception {
				    		String targetpath = target.toString();
				    		if (targetpath.startsWith("file:///")) {
				    			targetpath = URLDecoder.decode(targetpath, "UTF-8");
				    		}
				    		final URI uri = new URI(targetpath);
				    		// Desktop.browse waits on GTK, which hangs when it runs on the JavaFX
				    		// thread that handles this click, so it runs on a thread of its own.
				    		new Thread(() -> {
				    			try {
				    				Desktop.getDesktop().browse(uri);
				    			} catch (Exception e) {
				    				e.printStackTrace();
				    			}
				    		}).start();
				    	}

				    	private void internalLinkHandle(EventTarget target) throws Exception {
				    		HTMLAnchorElement anchor = (HTMLAnchorElement) target;
				    		String href = anchor.getAttribute("href");
				    		String pageTitle = URLDecoder.decode(href, "UTF-8");
				    		// When the anchor carries a data-jcr_uuid attribute, the page is
				    		// looked up by that uuid. Otherwise the decoded href is used as a
				    		// title.
				    		String uuid = anchor.getAttribute("data-jcr_uuid");
				    		HashMap<String, PageData> pageDataMap;
				    		if (uuid != null) {
				    			pageDataMap = wikiEngine_.queryPageUUID(uuid);
				    		} else {
				    			pageDataMap = wikiEngine_.queryPageTitle(pageTitle);
				    		}

				    		// Exactly one match navigates to that page. Otherwise an href
				    		// containing '#' scrolls within the current page, and anything else
				    		// opens the editor in NEW mode with the raw href as the title, e.g.
				    		// "NewPage".
				    		if (pageDataMap.size() == 1) {
				    			wikiEngine_.setPageDataMap(pageDataMap);
				    			loadWikiContent();
				    		} else if (href.contains("#")) {
				    			jumpToSectionLink(target);
				    		} else {
				    			buildEditView(href);
				    		}
				    	}
					};
					// Only a fully loaded document has its anchors, so earlier states such as
					// RUNNING do nothing here.
					if (newState == State.SUCCEEDED) {

						Document doc = webView.getEngine().getDocument();
						NodeList anchorList = doc.getElementsByTagName("a");
						// Every anchor receives the same listener in the bubbling phase
						// (useCapture false).
						for (int index = 0; index < anchorList.getLength(); index++) {
							((EventTarget) anchorList.item(index)).addEventListener("click", listener, false);
						}

						// The loading image is hidden and the web view shown only once a load has
						// succeeded.
						getImageViewLoading().setVisible(false);
						webView.setVisible(true);
					}
				}
			}
		);
	}

	/**
	 * Breadcrumb labels and links share the id "webViewBreadcrumbs" and a preferred height of 40,
	 * so both render alike in the trail.
	 */
	private Label createBreadcrumbsLabel(String key) {
		Label labelCrumbsList = new Label(resourceBundle_.getString(key));
		labelCrumbsList.setId("webViewBreadcrumbs");
		labelCrumbsList.setPrefHeight(40.0d);
		return labelCrumbsList;
	}

	private Hyperlink createBreadcrumbsHyperlink(String key, EventHandler<ActionEvent> eventHandler) {
		Hyperlink linkCrumbsList = new Hyperlink(resourceBundle_.getString(key));
		linkCrumbsList.setId("webViewBreadcrumbs");
		linkCrumbsList.setPrefHeight(40.0d);
		linkCrumbsList.setOnAction(eventHandler);
		return linkCrumbsList;
	}

	/**
	 * ウィキコンテンツの履歴アイテム
	 *
	 */
    public class VersionHistoryListItem {
    	/**
    	 * Pairs a version's creation time with one node stored in it. The history list shows the
    	 * time, and clicking it shows that node's title and content.
    	 */
    	private Date created_;
    	private javax.jcr.Node node_;

    	public VersionHistoryListItem(Date created, javax.jcr.Node node) {
    		this.created_ = created;
    		this.node_ = node;
    	}

    	public Date getCreated() {
    		return created_;
    	}

    	public javax.jcr.Node getNode() {
    		return node_;
    	}
    }

    /**
     * 初期化処理
     */
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Stored first because the preview window and the breadcrumb helpers read it.
		this.resourceBundle_ = resourceBundle;
		// Wired once here, and it handles anchors for every page loaded afterwards.
		setLinkClickListner(webView.getEngine());

		// The preview window is built with whatever stage_ holds at this point.
		previewWindow_ = new WikiPreviewWindow(stage_, resourceBundle_);
		previewWindow_.setMainWindowController(this);

		checkBoxAll_ = new CheckBox();
		// Unchecking the header box also clears every row, because each row is set to the new
		// value and not toggled.
		checkBoxAll_.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				ObservableList<PageData> pageDataList = tableViewContentList.getItems();
				for (PageData pageData : pageDataList) {
					pageData.checkProperty().setValue(newValue);
				}
			}
		});

		// Check cells are centred and bound to PageData's "check" property through the value
		// factory set further down.
		tableColumnCheck.setCellFactory(
				new Callback<TableColumn<PageData,Boolean>, TableCell<PageData,Boolean>>() {
					@Override
					public TableCell<PageData, Boolean> call(
							TableColumn<PageData, Boolean> param) {
						CheckBoxTableCell<PageData, Boolean> checkBoxTableCell = 
								new CheckBoxTableCell<PageData, Boolean>();
						checkBoxTableCell.setAlignment(Pos.CENTER);
						return checkBoxTableCell;
					}
		});

		// The title column's cell value is the page uuid, set further down. Each non-empty cell
		// update queries the page by that uuid and shows its title as a link that loads the page
		// into the reading view.
		tableColumnTitle.setCellFactory(
			new Callback<TableColumn<PageData, String>, TableCell<PageData, String>>() {

				@Override
				public TableCell<PageData, String> call(
					TableColumn<PageData, String> param) {
					return new TableCell<PageData, String>() {

						@Override
						public void updateItem(String uuid, boolean empty) {
							super.updateItem(uuid, empty);
							// Empty cells get their graphic removed, so a reused cell does not
							// keep a stale link.
							if ( empty == false ) {
								try {
									HashMap<String, PageData> pageMap = wikiEngine_.queryPageUUID(uuid);
									final PageData pageData = pageMap.get(uuid);
									final Hyperlink hyperlink = new Hyperlink(pageData.getTitle());
									hyperlink.setUserData(pageData);
									hyperlink.setOnMouseClicked(new EventHandler<Event>() {
										public void handle(Event event) {
											try {
												Hyperlink source = (Hyperlink) event.getSource();
												PageData pageData = (PageData) source.getUserData();
												wikiEngine_.setPageDataMap(pageData);
												loadWikiContent();
												webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
												webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");
												webViewAnchorPaneMain.setVisible(true);
												webViewAnchorPaneHistory.setVisible(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									setGraphic(hyperlink);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								setGraphic(null);
							}
						 }
					 };
				}
			}
		);

		// History cells show the version time as a link. Clicking it builds a "list > content"
		// breadcrumb whose first part returns to the list, then fills the title and contents from
		// the node's moxki:title and moxki:content properties.
		webViewHistoryListView.setCellFactory(
				new Callback<ListView<VersionHistoryListItem>, ListCell<VersionHistoryListItem>>() {
					@Override
					public ListCell<VersionHistoryListItem> call(ListView<VersionHistoryListItem> listView) {
						return new ListCell<VersionHistoryListItem>(){
							@Override
							protected void updateItem(VersionHistoryListItem item, boolean empty) {
								super.updateItem(item, empty);
			                    if (!empty) {
			                    	Hyperlink hyperlinkCreated = new Hyperlink(item.getCreated().toString());
			                    	hyperlinkCreated.setUserData(item.getNode());
			                    	hyperlinkCreated.setOnAction(new EventHandler<ActionEvent>() {
										@Override
										public void handle(ActionEvent event) {
											try {
												ObservableList<Node> breadcrumbsList = webViewHistoryBreadcrumbsPane.getChildren();
												breadcrumbsList.clear();
												breadcrumbsList.add(createBreadcrumbsHyperlink("key.History.Breadcrumbs.List", new EventHandler<ActionEvent>() {
													@Override
													public void handle(ActionEvent event) {
														webViewHistoryListView.setVisible(true);
														webViewHistoryAnchorPaneContent.setVisible(false);
													}
												}));
												breadcrumbsList.add(createBreadcrumbsLabel("key.History.Breadcrumbs.Separator"));
												breadcrumbsList.add(createBreadcrumbsLabel("key.History.Breadcrumbs.Content"));

												Hyperlink target = (Hyperlink) event.getTarget();
							                    javax.jcr.Node node = (javax.jcr.Node) target.getUserData();
												webViewHistoryTextFieldTitle.setText(node.getProperty("moxki:title").getString());
												webViewHistorytextAreaContents.setText(node.getProperty("moxki:content").getString());

												webViewHistoryListView.setVisible(false);
												webViewHistoryAnchorPaneContent.setVisible(true);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									setGraphic(hyperlinkCreated);
			                    } else {
			                    	setGraphic(null);
			                    }
							}
						};
					}
				});

		// Places the check-all box in the check column's header.
		tableColumnCheck.setGraphic(checkBoxAll_);
		tableColumnCheck.setCellValueFactory(new PropertyValueFactory<PageData, Boolean>("check"));
		tableColumnTitle.setCellValueFactory(new PropertyValueFactory<PageData, String>("uuid"));
		tableColumnContent.setCellValueFactory(new PropertyValueFactory<PageData, String>("introduction"));

		// The reading view starts on the main tab, with the history pane hidden.
		this.webViewHyperlinkMain.setId("webViewMainHyperlinkActive");
		this.webViewHyperlinkHistory.setId("webViewMainHyperlinkInactive");

		this.webViewAnchorPaneMain.setVisible(true);
		this.webViewAnchorPaneHistory.setVisible(false);
	}
}
