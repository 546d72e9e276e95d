/*
 * Mouse listener that passes every press on the services list to the frame, which opens a tab on
 * double-clicks.
 */
package com.draleza.service;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ServicesListMouseListener extends MouseAdapter {
    private final AppFrame appFrame;

    ServicesListMouseListener(AppFrame appFrame) {
        this.appFrame = appFrame; 
    }

    public void mousePressed(MouseEvent e){
        appFrame.servicesList_mousePressed(e);
    }
}
