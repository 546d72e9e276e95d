/*
 * Focus listener that passes focus-gained events on the file field to the frame, which selects all
 * its text.
 */
package com.draleza.service;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FileFieldFocusListener extends FocusAdapter {
    private final AppFrame appFrame;

    FileFieldFocusListener(AppFrame appFrame) {
        this.appFrame = appFrame; 
    }

    public void focusGained(FocusEvent e) {
        appFrame.fileField_focusGained(e);
    }
}
