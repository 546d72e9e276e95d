package com.draleza.remote;

import java.util.EventListener;

//***************************************************************************
//
// Told when a component connection ends
interface RemoteServerListener extends EventListener {
  void componentEnding(RemoteServerEvent evt);
}
