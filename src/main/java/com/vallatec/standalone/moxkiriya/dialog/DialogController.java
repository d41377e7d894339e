/*
 * Contract for dialog controllers: FXML initialization plus a report of how the dialog closed.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import javafx.fxml.Initializable;

public interface DialogController extends Initializable {
	public DialogBase.CloseType getCloseType();
}
