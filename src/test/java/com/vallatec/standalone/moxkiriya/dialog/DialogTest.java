/*
 * Opens each dialog with its layout and drives it through its controls. It checks the value the
 * dialog returns and what its buttons leave in the settings, the party files and on disk.
 * showDialog blocks until its window closes, so each test first queues an action with the local
 * later; that action runs while the dialog is shown, works on the last listed window and hides it
 * afterwards. Nested later calls reach a dialog that an action itself opens, such as the settings
 * dialog behind New party. All tests share one temporary home, so parties made earlier in the run
 * stay in the settings.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallatec.standalone.moxkiriya.ResourceManager;
import com.vallatec.standalone.moxkiriya.SettingManager;
import com.vallatec.standalone.moxkiriya.WikiTestSupport;
import com.vallatec.standalone.moxkiriya.dialog.DialogBase.CloseType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each dialog opened with its real layout and driven through its buttons, as a user would.
 */
class DialogTest {
	/**
	 * The message bundle is passed to every dialog and read back to compare the texts it shows.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.vallatec.standalone.moxkiriya.resources.messages");

	@BeforeAll
	static void startToolkit() throws Exception {
		// home runs first so user.home points at the temporary folder before any dialog reads
		// settings.
		WikiTestSupport.home();
		WikiTestSupport.startToolkit();
	}

	/** Acts on the window shown last, once the dialog about to be shown waits; then it is closed. */
	private static void later(Consumer<Scene> action) {
		// Queued here, the action runs while the showDialog called next waits on its window.
		Platform.runLater(() -> {
			List<Window> windows = Window.getWindows();
			// The last listed window is taken to be the newest dialog.
			Window window = windows.get(windows.size() - 1);
			try {
				action.accept(window.getScene());
			} finally {
				// The window is hidden even when the action throws, so showDialog still returns
				// and the test can't hang on it.
				window.hide();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends Node> T node(Scene scene, String id) {
		// Ids are passed without the leading # that a CSS lookup needs, which is added here.
		return (T)scene.lookup("#" + id);
	}

	private static void fire(Scene scene, String id) {
		((Button)scene.lookup("#" + id)).fire();
	}

	private static File userDir() {
		// This is the user folder from the settings, which holds each party's config folder and
		// _party.config.
		return new File(SettingManager.getInstance().get(SettingManager.SETTINGSKEY_MOXKIRIYA_USER_DIR));
	}

	@Test
	void firstPartyIsMadeFromTheSelectPartyDialogAndSelected() throws Exception {
		File root = new File(WikiTestSupport.home(), "first");
		// Collects OK's disabled state, and the server URL field's, after each step of filling the
		// form.
		List<Boolean> okDisabled = new ArrayList<>();
		List<String> listed = new ArrayList<>();
		CloseType closeType = WikiTestSupport.fx(() -> {
			later(select -> {
				// Queued before New party is pressed, so it acts on the settings dialog that the
				// press opens.
				later(settings -> {
					TextField name = node(settings, "textFieldPartyName");
					TextField approot = node(settings, "textFieldApproot");
					CheckBox cluster = node(settings, "checkBoxClusterSetting");
					Button ok = node(settings, "buttonOK");
					okDisabled.add(ok.isDisabled());
					approot.setText(root.getPath());
					okDisabled.add(ok.isDisabled());
					name.setText("first");
					okDisabled.add(ok.isDisabled());
					okDisabled.add(node(settings, "textFieldDBServerURL").isDisabled());
					// Ticking cluster with the server fields empty disables OK again and enables
					// the URL field; unticking it before OK saves a local party.
					cluster.setSelected(true);
					okDisabled.add(ok.isDisabled());
					okDisabled.add(node(settings, "textFieldDBServerURL").isDisabled());
					cluster.setSelected(false);
					fire(settings, "buttonOK");
				});
				// Firing New party blocks until the settings dialog closes, so the list read next
				// already holds the new party.
				fire(select, "buttonNewParty");
				ListView<String> parties = node(select, "listViewParty");
				listed.addAll(parties.getItems());
				// The selection is added last to show that the new party is selected.
				listed.add(parties.getSelectionModel().getSelectedItem());
				fire(select, "buttonOK");
			});
			return new SelectPartyDialog().showDialog(null, BUNDLE);
		});
		// OK: disabled while name or folder is empty and while a cluster field is empty.
		assertEquals(List.of(true, true, false, true, true, false), okDisabled);
		assertTrue(listed.contains("first"));
		assertEquals("first", listed.get(listed.size() - 1));
		assertEquals(CloseType.OK, closeType);
		SettingManager settingMgr = SettingManager.getInstance();
		assertEquals("first", settingMgr.getSelectedParty());
		// The wiki root is the chosen folder with /wikiroot added, and OK also creates that
		// folder.
		assertEquals(root.getPath() + "/wikiroot", settingMgr.get(SettingManager.SETTINGSKEY_WIKIROOT));
		assertTrue(new File(root, "wikiroot").isDirectory());
		// OK writes the config file into the party's folder under the user folder.
		assertTrue(new File(userDir(), "first/" + SettingManager.CONFIG_FILENAME).isFile());
	}

	/** Fills a new party's settings dialog, its default box as given, and presses OK. */
	private static void makeParty(Scene settings, String party, boolean isDefault) {
		((TextField)node(settings, "textFieldPartyName")).setText(party);
		((TextField)node(settings, "textFieldApproot")).setText(new File(userDir().getParentFile(), party).getPath());
		((CheckBox)node(settings, "checkBoxDefaultParty")).setSelected(isDefault);
		// The party's folder is set beside the user folder and named after the party, then OK
		// saves it.
		fire(settings, "buttonOK");
	}

	@Test
	void existingPartySettingsAreKeptOnlyOnOK() throws Exception {
		// kept is made as the default party and other is not, both through the new-party form.
		for (String party : new String[] {"kept", "other"}) {
			WikiTestSupport.fx(() -> {
				later(settings -> makeParty(settings, party, party.equals("kept")));
				// An empty name, as no name, opens the dialog for a new party.
				return new ConfigSettingsDialog(party.equals("kept") ? null : "").showDialog(null, BUNDLE);
			});
		}
		SettingManager settingMgr = SettingManager.getInstance();
		List<Boolean> nameLockedAndDefault = new ArrayList<>();
		// The same party is opened twice, closed once by OK and once by Cancel, each time with its
		// name field locked and its default box ticked.
		for (String id : new String[] {"buttonOK", "buttonCancel"}) {
			assertEquals(id.equals("buttonOK") ? CloseType.OK : CloseType.CANCEL, WikiTestSupport.fx(() -> {
				// Each run types a root named after its button, so the saved root shows which run
				// was kept.
				later(settings -> {
					nameLockedAndDefault.add(node(settings, "textFieldPartyName").isDisabled());
					nameLockedAndDefault.add(((CheckBox)node(settings, "checkBoxDefaultParty")).isSelected());
					((TextField)node(settings, "textFieldApproot")).setText("/srv/" + id);
					fire(settings, id);
				});
				return new ConfigSettingsDialog("kept").showDialog(null, BUNDLE);
			}));
		}
		// The default box shows, and OK keeps, what the new party's dialog saved.
		assertEquals(List.of(true, true, true, true), nameLockedAndDefault);
		String path = userDir().getAbsolutePath();
		// Only the OK run's root, with /wikiroot added, is in the saved config.
		assertEquals("/srv/buttonOK/wikiroot", settingMgr.loadConfigSettings(path, "kept").get(SettingManager.SETTINGSKEY_WIKIROOT));
		List<String> partyConfig = Files.readAllLines(new File(path, "_party.config").toPath());
		// _party.config holds name=default lines, one for each of the two parties.
		assertTrue(partyConfig.containsAll(List.of("kept=true", "other=false")));
		// Making the new party also created its wikiroot folder.
		assertTrue(new File(userDir().getParentFile(), "other/wikiroot").isDirectory());
	}

	@Test
	void partiesAreSwitchedOnOKAndKeptOnCancel() throws Exception {
		// Both parties are added and blue is left selected, so red's later selection can only come
		// from the dialog.
		WikiTestSupport.selectParty("red");
		WikiTestSupport.selectParty("blue");
		for (String party : new String[] {"red", "blue"}) {
			CloseType closeType = WikiTestSupport.fx(() -> {
				later(select -> {
					DialogTest.<ListView<String>>node(select, "listViewParty").getSelectionModel().select(party);
					if (party.equals("red")) {
						fire(select, "buttonOK");
					} else {
						// A party made here and then cancelled leaves the open party selected.
						later(settings -> makeParty(settings, "green", false));
						fire(select, "buttonNewParty");
						fire(select, "buttonCancel");
					}
				});
				// A new Stage is passed as the owner here, where the other tests pass null.
				return new SelectPartyDialog().showDialog(new Stage(), BUNDLE);
			});
			assertEquals(party.equals("red") ? CloseType.OK : CloseType.CANCEL, closeType);
			// red is selected after the OK run, and the cancelled run keeps it.
			assertEquals("red", SettingManager.getInstance().getSelectedParty());
		}
		// green was saved by its own OK even though the party dialog was then cancelled.
		assertTrue(SettingManager.getInstance().getPartyList().contains("green"));
	}

	@Test
	void alertShowsItsIconAndTextAndConfirmReturnsTheButtonClicked() throws Exception {
		List<Object> shown = new ArrayList<>();
		WikiTestSupport.fx(() -> {
			later(alert -> {
				// The icon, the text and whether Cancel shows are collected for the failure alert.
				shown.add(((ImageView)node(alert, "imageViewIcon")).getImage());
				shown.add(((Label)node(alert, "labelMessage")).getText());
				shown.add(node(alert, "buttonCancel").isVisible());
				fire(alert, "buttonOK");
			});
			// A failure message shows the error icon, its bundle text and only the OK button.
			return new AlertDialog(AlertDialog.MessageType.FailureImport).showDialog(null, BUNDLE);
		});
		assertSame(ResourceManager.IconTable.get(AlertDialog.DialogType.Error), shown.get(0));
		assertEquals(BUNDLE.getString("key.AlertDialog.Message.FailureImport"), shown.get(1));
		assertEquals(false, shown.get(2));
		// The confirmation is shown twice and returns OK or CANCEL, matching the button pressed.
		for (String id : new String[] {"buttonOK", "buttonCancel"}) {
			CloseType closeType = WikiTestSupport.fx(() -> {
				later(confirm -> {
					shown.add(((ImageView)node(confirm, "imageViewIcon")).getImage());
					fire(confirm, id);
				});
				return new AlertDialog(AlertDialog.MessageType.ConfirmEditCancel).showDialog(null, BUNDLE);
			});
			assertEquals(id.equals("buttonOK") ? CloseType.OK : CloseType.CANCEL, closeType);
		}
		assertSame(ResourceManager.IconTable.get(AlertDialog.DialogType.Confirm), shown.get(shown.size() - 1));
	}

	@Test
	void categoryFolderIsAddedInsideWikirootAndThenListed() throws Exception {
		// The wiki root starts with a None folder and a Page folder that holds Contents.wiki; the
		// assertion below shows neither is listed as a category.
		File wikiroot = new File(WikiTestSupport.home(), "categories/wikiroot");
		new File(wikiroot, "None").mkdirs();
		new File(wikiroot, "Page").mkdirs();
		new File(wikiroot, "Page/Contents.wiki").createNewFile();
		// The party's wiki root is pointed at this folder in memory only, without saving.
		WikiTestSupport.selectParty("categories").put(SettingManager.SETTINGSKEY_WIKIROOT, wikiroot.getPath());
		List<String> listed = new ArrayList<>();
		WikiTestSupport.fx(() -> {
			later(add -> {
				// OK starts disabled while the new category's name is empty.
				listed.add("OK disabled: " + node(add, "buttonOK").isDisabled());
				((TextField)node(add, "textFieldNewCategory")).setText("Animals");
				fire(add, "buttonOK");
			});
			return new AddCategoryDialog().showDialog(null, BUNDLE);
		});
		assertTrue(new File(wikiroot, "Animals").isDirectory());
		WikiTestSupport.fx(() -> {
			later(add -> {
				TreeView<?> tree = node(add, "treeViewMotherCategory");
				// Only the tree's top level is read, which after the first dialog holds Animals
				// alone.
				for (TreeItem<?> item : tree.getRoot().getChildren()) {
					listed.add(item.getValue().toString());
				}
				fire(add, "buttonCancel");
			});
			return new AddCategoryDialog().showDialog(null, BUNDLE);
		});
		assertEquals(List.of("OK disabled: true", "Animals"), listed);

		// A missing wikiroot lists nothing, and OK makes it with the new category.
		File missing = new File(WikiTestSupport.home(), "categories/missing");
		SettingManager.getInstance().put(SettingManager.SETTINGSKEY_WIKIROOT, missing.getPath());
		WikiTestSupport.fx(() -> {
			later(add -> {
				((TextField)node(add, "textFieldNewCategory")).setText("Plants");
				fire(add, "buttonOK");
			});
			return new AddCategoryDialog().showDialog(null, BUNDLE);
		});
		assertTrue(new File(missing, "Plants").isDirectory());
	}

	@Test
	void attachmentsAreListedAndDeleted() throws Exception {
		// The dialog gets the page folder Main/Cats, whose attaches folder holds two files and a
		// nested folder.
		File contentDir = new File(WikiTestSupport.home(), "attach/wikiroot/Main/Cats");
		new File(contentDir, "attaches").mkdirs();
		Files.writeString(new File(contentDir, "attaches/a.txt").toPath(), "a");
		Files.writeString(new File(contentDir, "attaches/b.txt").toPath(), "b");
		// A folder that is not empty can't be deleted and stays listed.
		new File(contentDir, "attaches/d/x").mkdirs();
		List<String> seen = new ArrayList<>();
		WikiTestSupport.fx(() -> {
			later(attach -> {
				ListView<EditAttachFilesListViewItem> list = node(attach, "listViewAttacheFiles");
				Supplier<String> listed = () -> list.getItems().stream().map(EditAttachFilesListViewItem::getText).sorted().collect(Collectors.joining(","));
				seen.add(((Label)node(attach, "labelCurrentContents")).getText());
				seen.add(listed.get());
				// Checking a.txt and deleting removes only that file.
				list.getItems().stream().filter(item -> item.getText().equals("a.txt")).forEach(item -> item.setSelected(true));
				fire(attach, "buttonDeleteCheckedFiles");
				seen.add(listed.get());
				((CheckBox)node(attach, "checkBoxSelectAll")).setSelected(true);
				fire(attach, "buttonDeleteCheckedFiles");
				seen.add(list.getItems().get(0).getText() + list.getItems().size());
				fire(attach, "buttonClose");
			});
			return new EditAttachFilesDialog(contentDir).showDialog(null, BUNDLE);
		});
		// The label is the bundle text, a space and the page folder's name.
		assertEquals(List.of(BUNDLE.getString("key.EditAttachedFileDialog.Current.contents") + " Cats", "a.txt,b.txt,d", "b.txt,d", "d1"), seen);
	}

	@Test
	void aboutShowsAndCloses() throws Exception {
		// The about dialog returns OK when its OK button is pressed.
		assertEquals(CloseType.OK, WikiTestSupport.fx(() -> {
			later(about -> fire(about, "buttonOK"));
			return new AboutMoxkiriyaDialog().showDialog(null, BUNDLE);
		}));
	}
}
