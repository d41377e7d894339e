/*
 * List entry for one attachment, holding a file name and a checked flag. Both are JavaFX
 * properties, so a CheckBoxListCell can bind to the flag and listeners can watch it. toString
 * returns the name, which the cell shows as its label.
 */
package com.vallatec.standalone.moxkiriya.dialog;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EditAttachFilesListViewItem{
	private final StringProperty text_ = new SimpleStringProperty();
	private final BooleanProperty selected_ = new SimpleBooleanProperty();

    public EditAttachFilesListViewItem(String text, boolean selected) {
    	setText(text);
    	setSelected(selected);
    }
	public final StringProperty textProperty() {
	    return text_;
	}
	public final void setText(String name) {
	    this.text_.set(name);
	}
	public final String getText() {
	    return this.text_.getValue();
	}
	public final BooleanProperty selectedProperty() {
	    return this.selected_;
	}
	public final void setSelected(boolean selected) {
	    this.selected_.setValue(selected);
	}
	public final boolean getSelected() {
	    return this.selected_.getValue();
	}
	public final boolean isSelected(){
		return getSelected();
	}
	@Override
	public String toString(){
		return getText();
	}
};
