package com.draleza.remote;

import java.util.EventObject;

//***************************************************************************
//
// Sent when a component connection ends; closeAll is true when the
// whole server should end as well
class RemoteServerEvent extends EventObject {
  private boolean endServer;

	//***********************************************************************
	//
  public RemoteServerEvent(Object source, boolean endServer) {
    super(source);
    this.endServer = endServer;
  }

	//***********************************************************************
	//
  public boolean closeAll() {
    return endServer;
  }
}
