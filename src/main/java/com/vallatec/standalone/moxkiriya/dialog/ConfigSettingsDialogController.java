/*
 * Form for a party's settings: its name, a default flag, the application root and optional cluster
 * database fields. A caller gives the owner window through setWindow and, to show an existing
 * party, calls setPartyName after loading; that call reads the stored settings into the fields and
 * locks the name. OK stays disabled while any required field is blank, and the cluster fields
 * count only while the cluster box is checked. OK persists a new party through SettingManager,
 * while getSettingsTable, getDefaultPartyCheckValue and getPartyName let a caller read the form
 * directly.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import com.vallatec.standalone.moxkiriya.SettingManager;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

public class ConfigSettingsDialogController extends DialogControllerBase {
    @FXML
    private TextField textFieldPartyName;
    @FXML
    private CheckBox checkBoxDefaultParty;
    @FXML
    private TextField textFieldApproot;
    @FXML
    private Button buttonChooseDirectory;
    @FXML
    private CheckBox checkBoxClusterSetting;
    @FXML
    private TextField textFieldDBServerURL;
    @FXML
    private TextField textFieldPortNumber;
    @FXML
    private TextField textFieldJDBCDriver;
    @FXML
    private Button buttonOK;
    
    /**
     * Owner for the directory chooser; it stays null until setWindow is called, and the chooser
     * then opens without an owner.
     */
    private Window parentWindow_;
    /**
     * Name of the party being edited; null or empty means the form is creating a new party, which
     * decides what OK does.
     */
    private String partyName_;
    /**
     * Stored settings of the party given to setPartyName; it stays null for a new party.
     */
    private Hashtable<String, String> settingsTable_;

    public void setWindow(Window window){
    	parentWindow_ = window;
    }
    
    public void setPartyName(String partyName){
    	partyName_ = partyName;
    	
    	// A null or empty name leaves every field blank, as for a new party.
    	if(partyName_ != null && !partyName_.isEmpty()){
    		SettingManager settingMgr = SettingManager.getInstance();
    		String path = settingMgr.get("MOXKIRIYA_USER_DIR");
    		try{
    			settingsTable_ = settingMgr.loadConfigSettings(path, partyName_);
    			textFieldPartyName.setText(partyName_);
    			
    			// Locks the name field so an existing party can be viewed but not renamed.
    			if(!(partyName_ == null || partyName_.isEmpty())){
	    			textFieldPartyName.setEditable(false);
	    			textFieldPartyName.setDisable(true);
    			}
    			
    			Hashtable<String, Boolean> partyTable = settingMgr.getPartyTable();
    			// The party table maps each party name to its default flag, and true checks the
    			// default box.
    			if(partyTable.get(partyName_)){
    				checkBoxDefaultParty.setSelected(true);
    			}
    			String text = settingsTable_.get("moxkiriyaroot");
    			textFieldApproot.setText(((text == null) ? "" : text));
    			
    			String clusterSetting = settingsTable_.get("clustersetting");
    			// The database fields are filled only when the stored flag is exactly the string
    			// "true"; otherwise they stay empty.
    			if(!(clusterSetting == null) && clusterSetting.equals("true")){
    				// Checking the box here fires the listener added in initialize, which enables
    				// the three database fields and recomputes OK.
    				checkBoxClusterSetting.setSelected(true);
    				
    				text = settingsTable_.get("dbserverurl");
    				textFieldDBServerURL.setText((text == null) ? "":text);
    				text = settingsTable_.get("dbserverport");
    				textFieldPortNumber.setText((text == null) ? "":text);
    				text = settingsTable_.get("jdbcdriver");
    				textFieldJDBCDriver.setText((text == null) ? "":text);
    				
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
	@Override
	public void initialize(URL url, ResourceBundle resource) {
		super.initialize(url, resource);
    	
    	// OK starts disabled because every field is empty until the user types or setPartyName
    	// fills the form.
    	buttonOK.setDisable(true);
    	
		// One listener is shared by all five text fields, so an edit in any of them recomputes OK
		// through isRequiredFieldEmpty.
		ChangeListener<String> textFieldchangeListener = new ChangeListener<String>(){
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				buttonOK.setDisable(isRequiredFieldEmpty());
			}
		};
		
		textFieldPartyName.textProperty().addListener(textFieldchangeListener);
		textFieldApproot.textProperty().addListener(textFieldchangeListener);
		textFieldDBServerURL.textProperty().addListener(textFieldchangeListener);
		textFieldPortNumber.textProperty().addListener(textFieldchangeListener);
		textFieldJDBCDriver.textProperty().addListener(textFieldchangeListener);
		
		checkBoxClusterSetting.selectedProperty().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
				// Unchecking disables the database fields but keeps their text; OK and
				// getSettingsTable still write empty values for them.
				if(newValue.booleanValue()){
					textFieldDBServerURL.setDisable(false);
					textFieldPortNumber.setDisable(false);
					textFieldJDBCDriver.setDisable(false);
				}else{
					textFieldDBServerURL.setDisable(true);
					textFieldPortNumber.setDisable(true);
					textFieldJDBCDriver.setDisable(true);
				}
				buttonOK.setDisable(isRequiredFieldEmpty());
			}
		});
	}

	@FXML
	void onActionButtonChooseDirectory(ActionEvent event){
		
		DirectoryChooser directoryChooser = new DirectoryChooser();
		String home = SettingManager.getInstance().get("USER_HOME");
		// The chooser opens in the folder named by the "USER_HOME" setting.
		directoryChooser.setInitialDirectory(new File(home));
		File choicedDirectory = directoryChooser.showDialog(parentWindow_);
		// A cancelled chooser returns null, which leaves the root field unchanged.
		if(choicedDirectory != null && choicedDirectory.exists() && choicedDirectory.isDirectory()){
			textFieldApproot.setText(choicedDirectory.getPath());
			
			// OK follows the same rule as the text listener.
			buttonOK.setDisable(isRequiredFieldEmpty());
		}
	}

	@FXML
	void onActionButtonOK(ActionEvent event){

		try{
			// Settings are written only for a new party (no or an empty name). For an existing
			// party, OK just closes the window.
			if(partyName_ == null || partyName_.isEmpty()){
				SettingManager settingMgr = SettingManager.getInstance();
				
				String selectedParty = textFieldPartyName.getText();
				
				//Init by moxkiriyaroot
				String moxkiriyaRoot = textFieldApproot.getText();
				
				settingMgr.putParty(selectedParty, checkBoxDefaultParty.isSelected());
				settingMgr.setSelectedParty(selectedParty);
				settingMgr.put("moxkiriyaroot", moxkiriyaRoot);
				// The wiki root is always a "wikiroot" folder inside the chosen root, joined with
				// '/' whatever the platform separator; for example "/home/u/mox" gives
				// "/home/u/mox/wikiroot".
				settingMgr.put("wikiroot", moxkiriyaRoot + "/" + "wikiroot");
				
				File wikiroot = new File(settingMgr.get("wikiroot"));
				// Creates the wiki root and any missing parents, so the category tree has a
				// directory to list.
				if(!wikiroot.exists()){
					wikiroot.mkdirs();
				}
				
				if(checkBoxClusterSetting.isSelected()){
					settingMgr.put("clustersetting", "true");
					settingMgr.put("dbserverurl", textFieldDBServerURL.getText());
					settingMgr.put("dbserverport", textFieldPortNumber.getText());
					settingMgr.put("jdbcdriver", textFieldJDBCDriver.getText());
				}else{
					// Without clustering, the database keys are blanked rather than left holding
					// earlier values.
					settingMgr.put("clustersetting", "false");
					settingMgr.put("dbserverurl", "");
					settingMgr.put("dbserverport", "");
					settingMgr.put("jdbcdriver", "");
				}
				// save runs only after every key is put; an exception at any step is printed and
				// the window stays open.
				settingMgr.save();
			}
		
			((Node)event.getSource()).getScene().getWindow().hide();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns true when OK must stay disabled. The checks stop at the first blank field, in this
	 * order: party name, root, then (only with clustering on) server URL, port and JDBC driver.
	 * Example: name "p", root "/r", clustering on and a blank port give true.
	 */
	private boolean isRequiredFieldEmpty(){
		boolean isDisable = textFieldPartyName.getText().isEmpty();
		if(!isDisable){
			String text = textFieldApproot.getText();
			isDisable = (text == null || text.isEmpty());
		}
		if(checkBoxClusterSetting.selectedProperty().getValue()){
			if(!isDisable){
				String text = textFieldDBServerURL.getText();
				isDisable = (text == null || text.isEmpty());
			}
			if(!isDisable){
				String text = textFieldPortNumber.getText();
				isDisable = (text == null || text.isEmpty());
			}
			if(!isDisable){
				String text = textFieldJDBCDriver.getText();
				isDisable = (text == null || text.isEmpty());
			}
		}
		return isDisable;
	}
	/**
	 * Builds a new table from the current fields with the same keys and rules the OK handler
	 * writes, without touching SettingManager or saving.
	 */
	public Hashtable<String, String> getSettingsTable(){
		Hashtable<String, String> settingsTable = new Hashtable<String, String>();
		
		//Init by moxkiriyaroot
		String moxkiriyaRoot = textFieldApproot.getText();
		
		settingsTable.put("moxkiriyaroot", moxkiriyaRoot);
		settingsTable.put("wikiroot", moxkiriyaRoot + "/" + "wikiroot");
		
		if(checkBoxClusterSetting.isSelected()){
			settingsTable.put("clustersetting", "true");
			settingsTable.put("dbserverurl", textFieldDBServerURL.getText());
			settingsTable.put("dbserverport", textFieldPortNumber.getText());
			settingsTable.put("jdbcdriver", textFieldJDBCDriver.getText());
		}else{
			settingsTable.put("clustersetting", "false");
			settingsTable.put("dbserverurl", "");
			settingsTable.put("dbserverport", "");
			settingsTable.put("jdbcdriver", "");
		}
		return settingsTable;
	}
	public boolean getDefaultPartyCheckValue(){
		return checkBoxDefaultParty.isSelected();
	}
	/**
	 * Returns the name field's text, which for an existing party is the locked name set by
	 * setPartyName.
	 */
	public String getPartyName() {
		return textFieldPartyName.getText();
	}
}
