/*
 * Manages the files in the "attaches" subfolder of a content folder. After loading, the owning
 * dialog calls setOwner, setContentDir and then buildListView. setContentDir needs the resource
 * bundle that initialize stores, and buildListView works out the attaches folder from the content
 * folder. The list shows one checkable item per file. Delete and upload change the disk first and
 * then rebuild the list from the folder instead of editing it in place. A select-all box sets
 * every item's check, and each item unchecks that box once no item is left checked.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

public class EditAttachFilesDialogController extends DialogControllerBase{

    @FXML
    private Label labelCurrentContents;
    @FXML
    private ListView<EditAttachFilesListViewItem> listViewAttacheFiles;
    @FXML
    private CheckBox checkBoxSelectAll;
    @FXML
    private Button buttonDeleteCheckedFiles;
    @FXML
    private Button buttonAdd;
    @FXML
    private Button buttonClose;

	private Window parentWindow_;

	private File contentDir_;

	/**
	 * Set by buildListView to contentDir_/attaches; the delete and upload handlers depend on it,
	 * so buildListView must run before them.
	 */
	private File attachesDir_;
	
	@Override
	public void initialize(URL url, ResourceBundle resource) {
		super.initialize(url, resource);
		// Checking or unchecking the box copies its new value onto every item in the list.
		checkBoxSelectAll.selectedProperty().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				ObservableList<EditAttachFilesListViewItem> items = listViewAttacheFiles.getItems();
				for(EditAttachFilesListViewItem item : items){
					item.setSelected(newValue.booleanValue());
				}
			}
		});
	}
	public void setOwner(Window window){
		parentWindow_ = window;
	}
	@FXML
	public void onActionButtonDeleteCheckedFiles(ActionEvent event){
		ObservableList<EditAttachFilesListViewItem> items = listViewAttacheFiles.getItems();
		// Each checked item is deleted in turn, waiting for it to vanish, and the list is rebuilt
		// once after the loop.
		for(EditAttachFilesListViewItem item : items){
			if(item.isSelected()){
				// The attachment path is the attaches directory plus the item text.
				File file = new File(attachesDir_.getAbsoluteFile() + File.separator + item.getText());
				deleteFileSync(file);
			}
		}
		buildListView();
	}
	@FXML
	public void onActionButtonUpload(ActionEvent event){
		try{
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(resource_.getString("key.EditAttachedFileDialog.Addfiles.DialogTitle"));
			// showOpenMultipleDialog returns null when the user cancels, which leaves both the
			// folder and the list as they are.
			List<File> fileList = fileChooser.showOpenMultipleDialog(parentWindow_);
			if(fileList != null){
				// The attaches folder is created on the first upload.
				if(!attachesDir_.exists()){
					attachesDir_.mkdirs();
				}
				for(File file : fileList){
					String srcPath = file.getAbsolutePath();
					// Keeps the text after the last separator, e.g. "/docs/a.png" gives "a.png".
					String filename = srcPath.substring((srcPath.lastIndexOf(File.separator) + File.separator.length()));
					// try-with-resources closes the source stream even when the copy fails.
					try(InputStream in = new FileInputStream(file)){
						URI uri = new File(attachesDir_.getAbsolutePath() + File.separator + filename).toURI();
						Path path = Paths.get(uri);
						// Without copy options Files.copy refuses an existing target; that
						// exception reaches the outer catch, so later files are not copied and the
						// list is not rebuilt.
						Files.copy(in, path);
					}
		    	}
			}else{
				return;
			}
			buildListView();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@FXML
	public void onActionButtonClose(ActionEvent event){
		((Node)event.getSource()).getScene().getWindow().hide();
	}
	/**
	 * Blocks the calling thread, polling every 100 ms, until the file no longer exists. A file
	 * that can't be deleted, such as a non-empty folder, is left as it is.
	 */
	private void deleteFileSync(File file){
		try{
			if(file.exists() && !file.delete()){
				return;
			}
			// Reached only when the file is gone already or delete succeeded; the loop returns
			// once exists reports false.
			while(file.exists()){
				Thread.sleep(100);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void setContentDir(File contentDir){
		contentDir_ = contentDir;
		String absolutePath = contentDir_.getAbsolutePath();
		// The label shows the bundle text plus the last path element of the content folder; for
		// example "/wiki/Page" shows the text followed by " Page". It reads resource_, so
		// initialize must have run first.
		StringBuffer buf = new StringBuffer(resource_.getString("key.EditAttachedFileDialog.Current.contents"));
		buf.append(" ");
		buf.append(absolutePath.substring((absolutePath.lastIndexOf(File.separator) + File.separator.length())));
		labelCurrentContents.setText(buf.toString());
	}

	public void buildListView(){
		
		listViewAttacheFiles.getItems().clear();
		
		// The attaches folder is worked out again from contentDir_ on every rebuild.
		attachesDir_ = new File(contentDir_.getAbsolutePath() + File.separator + "attaches");
		File[] files = attachesDir_.listFiles();
		// listFiles returns null when the attaches folder does not exist, so content without
		// attachments disables select-all and delete; an existing empty folder keeps both enabled
		// with an empty list.
		if(files != null){
			checkBoxSelectAll.setDisable(false);
			buttonDeleteCheckedFiles.setDisable(false);
			for(File file : files){
				String path = file.getAbsolutePath();
				String filename = path.substring((path.lastIndexOf(File.separator) + File.separator.length()));
				EditAttachFilesListViewItem item = createListViewItem(filename);
				listViewAttacheFiles.getItems().add(item);
			}
			// The cell factory binds each cell's check box to its item's selected property, so
			// clicks in the list change the flags that delete reads.
			listViewAttacheFiles.setCellFactory(CheckBoxListCell.<EditAttachFilesListViewItem>forListView(new Callback<EditAttachFilesListViewItem, ObservableValue<Boolean>>() {
	            @Override
	            public ObservableValue<Boolean> call(EditAttachFilesListViewItem item) {
	                return item.selectedProperty();
	            }
	        }));
		}else{
			checkBoxSelectAll.setDisable(true);
			buttonDeleteCheckedFiles.setDisable(true);
		}
	}
	private EditAttachFilesListViewItem createListViewItem(String filename){
		EditAttachFilesListViewItem item = new EditAttachFilesListViewItem(filename, false);
		item.selectedProperty().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				ObservableList<EditAttachFilesListViewItem> items = listViewAttacheFiles.getItems();
				// "Select all" is unchecked only when no item is left selected.
				boolean anySelected = false;
				for(EditAttachFilesListViewItem item : items){
					if(item.isSelected()==true){
						anySelected = true;
						break;
					}
				}
				// This only turns the box off; checking every item by hand does not turn it on.
				if(anySelected == false){
					checkBoxSelectAll.setSelected(anySelected);
				}
			}
			});
		return item;
	}
}
