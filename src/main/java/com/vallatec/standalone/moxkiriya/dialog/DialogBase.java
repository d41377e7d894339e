package com.vallatec.standalone.moxkiriya.dialog;

import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A modal dialog whose layout, getFXML(), sits beside its class.
 */
public abstract class DialogBase {
	public enum CloseType {
		OK,
		CANCEL
	}

	protected FXMLLoader loader_;
	protected Scene scene_;
	protected Stage parentStage_;
	protected DialogController controller_;

	protected abstract String getFXML();

	protected abstract DialogController getController() throws Exception;

	protected CloseType getCloseType() {
		return controller_.getCloseType();
	}

	/**
	 * Shows the dialog over owner (null before any window) and waits until it is closed. The
	 * title is the bundle's "key.<class name>.Title".
	 */
	public CloseType showDialog(Stage owner, ResourceBundle resource) throws Exception {
		parentStage_ = owner;
		// The layout is looked up relative to the subclass's package, because getClass() is used.
		loader_ = new FXMLLoader(getClass().getResource(getFXML()), resource);
		Parent root = loader_.load();
		Stage stage = new Stage();
		stage.initOwner(owner);
		// Blocks every window of the program, even when owner is null.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle(resource.getString("key." + getClass().getSimpleName() + ".Title"));
		scene_ = new Scene(root);
		stage.setScene(scene_);
		// Called after setScene, so subclasses can look up nodes and reach the window.
		controller_ = getController();
		stage.showAndWait();
		// Read once the window has closed.
		return getCloseType();
	}
}
