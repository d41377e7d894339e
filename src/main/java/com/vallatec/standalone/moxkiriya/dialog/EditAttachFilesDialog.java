package com.vallatec.standalone.moxkiriya.dialog;

import java.io.File;
import java.util.ResourceBundle;

import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class EditAttachFilesDialog extends DialogBase{

	private File contentDir_;

	public EditAttachFilesDialog(File file) {
		super();
		contentDir_ = file;
	}

	@Override
	protected String getFXML() {
		return "EditAttachFilesDialog.fxml";
	}
	
	@Override
	protected DialogController getController(){
		EditAttachFilesDialogController controller = loader_.<EditAttachFilesDialogController>getController();
		controller.setOwner(scene_.getWindow());
		controller.setContentDir(contentDir_);
		controller.buildListView();
		return controller;
	}

	@Override
	public CloseType showDialog(Stage stage, ResourceBundle resource) throws Exception {
		CloseType closeType = super.showDialog(stage, resource);
		
		// Once the base dialog returns, reloads the webView found in the owner scene so attachment
		// changes show. Nothing happens without an owner or if no webView is found.
		Scene ownerScene = (parentStage_ == null) ? null : parentStage_.getScene();
		WebView webView = (ownerScene == null) ? null : ((WebView)ownerScene.lookup("#webView"));
		if(webView != null){
			webView.getEngine().reload();
		}
		
		return closeType;
	}
}
