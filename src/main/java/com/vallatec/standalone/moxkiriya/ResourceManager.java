/*
 * Maps each alert dialog type to its icon image, loaded once at class initialization and kept in
 * insertion order. Paths resolve against the anonymous subclass's package. A missing image makes
 * getResource return null, so the toString call fails during class initialization.
 */
package com.vallatec.standalone.moxkiriya;

import com.vallatec.standalone.moxkiriya.dialog.AlertDialog;

import java.util.LinkedHashMap;

import javafx.scene.image.Image;

public class ResourceManager {

    public static final LinkedHashMap<AlertDialog.DialogType, Image> IconTable
    = new LinkedHashMap<AlertDialog.DialogType, Image>() {
        private static final long serialVersionUID = 1L;

        {
            put(AlertDialog.DialogType.Error, new Image(getClass().getResource("resources/image/icon_error.png").toString()));
            put(AlertDialog.DialogType.Alert, new Image(getClass().getResource("resources/image/icon_alert.png").toString()));
            put(AlertDialog.DialogType.Info, new Image(getClass().getResource("resources/image/icon_info.jpg").toString()));
            put(AlertDialog.DialogType.Confirm, new Image(getClass().getResource("resources/image/icon_confirm.png").toString()));
        }
    };
}
