/*
 * Focus listener that passes focus-gained events on the host field to the frame, which selects all
 * its text.
 */
package com.draleza.service;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class HostFieldFocusListener extends FocusAdapter {
    private final AppFrame appFrame;

    HostFieldFocusListener(AppFrame appFrame) {
        this.appFrame = appFrame; 
    }

    public void focusGained(FocusEvent e) {
        appFrame.hostField_focusGained(e);
    }
}
