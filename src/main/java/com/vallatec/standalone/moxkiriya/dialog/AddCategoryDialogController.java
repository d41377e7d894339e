/*
 * Lets the user create a category folder under the wiki root. On initialize it walks the directory
 * tree below the "wikiroot" setting into a TreeView of possible mother categories, and it keeps OK
 * disabled while the name field is empty. OK creates the typed name as a subdirectory of the
 * focused tree item, or of the wiki root when nothing has focus, then hides the window. Every path
 * comes from the SettingManager singleton, so "wikiroot" must be set before the dialog loads.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import com.vallatec.standalone.moxkiriya.CategoryFilenameFilter;
import com.vallatec.standalone.moxkiriya.SettingManager;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class AddCategoryDialogController extends DialogControllerBase{
	@FXML
	private TreeView<CategoryItem> treeViewMotherCategory;
 	@FXML
	private TextField textFieldNewCategory;
    @FXML
    private Button buttonCancel;
    @FXML
    private Button buttonOK;
    
    /**
     * File subclass whose toString gives only the last path element, so the tree shows folder
     * names rather than full paths.
     */
    public class CategoryItem extends File{
    	public CategoryItem(String pathname) {
			super(pathname);
		}

		private static final long serialVersionUID = 1L;
		@Override
		public String toString(){
    		return super.getName();
    	} 
    }
    
	@Override
	public void initialize(URL url, ResourceBundle resource) {
		super.initialize(url, resource);
		
		// The tree is filled first; OK then starts disabled because the name field is still empty.
		buildMotherCategoryTreeView();
		
    	buttonOK.setDisable(true);
    	
    	textFieldNewCategory.textProperty().addListener(new ChangeListener<String>(){

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Any non-empty text enables OK, including a name made only of spaces.
				if(newValue.length() > 0){
					buttonOK.setDisable(false);
				}else{
					buttonOK.setDisable(true);
				}
				
			}
    	});
	}
	
	private void buildMotherCategoryTreeView(){
		
		SettingManager settingMgr = SettingManager.getInstance();
		String wikirootPath = settingMgr.get("wikiroot");
		File wikirootFile = new File(wikirootPath);
		TreeItem<CategoryItem> rootTreeItem = new TreeItem<CategoryItem>(new CategoryItem(wikirootPath));
		rootTreeItem.setExpanded(true);
		treeViewMotherCategory.setRoot(rootTreeItem);
		// build category tree recursively.
		buildCategoryTree(wikirootFile, rootTreeItem);
	}
	
	/**
	 * Depth-first: each subdirectory the filter accepts becomes a child item, and its own
	 * subdirectories are then added beneath it.
	 */
	private void buildCategoryTree(File parentFile, TreeItem<CategoryItem> parentTreeItem){
		SettingManager settingMgr = SettingManager.getInstance();
		String wikirootPath = settingMgr.get("wikiroot");
		
		CategoryFilenameFilter filter = new CategoryFilenameFilter();
		// The "None" directory directly under wikiroot is never offered as a mother category.
		filter.denyListAdd(wikirootPath + File.separator + "None");
		File[] subDirList = parentFile.listFiles(filter);
		// A missing or unreadable directory adds nothing.
		if(subDirList == null){
			return;
		}
		
		for(File subDir : subDirList){
			// The filter's results are checked again here, so only directories become tree items.
			if(subDir.isDirectory()){
				TreeItem<CategoryItem> treeItem = new TreeItem<CategoryItem>(new CategoryItem(subDir.getAbsolutePath()));
				parentTreeItem.getChildren().add(treeItem);
				buildCategoryTree(subDir, treeItem);
			}
		}
	}
	
    @FXML
    public void onActionButtonOK(ActionEvent event){

    	CategoryItem item = null;
    	// Focus, not selection, picks the parent; with no focused item the new folder goes
    	// directly under the wiki root.
    	TreeItem<CategoryItem> focusedItem = treeViewMotherCategory.getFocusModel().getFocusedItem(); 
    	if(focusedItem == null){
    		SettingManager settingMgr = SettingManager.getInstance();
    		String wikirootPath = settingMgr.get("wikiroot");		
    		item = new CategoryItem(wikirootPath);
    	}else{
    		item = focusedItem.getValue();
    	}

    	String newCategory = textFieldNewCategory.getText();
    	// Example: focused "/w/wikiroot/Tech" and text "Java" give "/w/wikiroot/Tech/Java" with a
    	// '/' separator; mkdirs also creates any missing parents, so a name containing separators
    	// makes nested folders.
    	File newDir = new File(item.getAbsoluteFile() +  File.separator + newCategory);
    	newDir.mkdirs();
    	
		((Node)event.getSource()).getScene().getWindow().hide();
    }

    @FXML
    public void onActionButtonCancel(ActionEvent event){
	
		((Node)event.getSource()).getScene().getWindow().hide();
    }

}
