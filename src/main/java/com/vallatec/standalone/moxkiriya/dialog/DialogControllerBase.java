/*
 * Base for dialog controllers: it keeps the location and resource bundle passed to initialize and
 * reports OK as the close type whatever happened.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import java.net.URL;
import java.util.ResourceBundle;

public abstract class DialogControllerBase implements DialogController{

	URL url_;
	protected ResourceBundle resource_;
	
	@Override
	public void initialize(URL url, ResourceBundle resource) {
		
		url_ = url;
		resource_ = resource;
		
	}

	@Override
	public DialogBase.CloseType getCloseType() {
		return DialogBase.CloseType.OK;
	}

}
