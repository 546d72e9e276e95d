package com.draleza.remote;

import java.io.IOException;

//***************************************************************************
//
// An error of the remote server or of its protocol
public class TCARemoteException extends IOException {

	//***********************************************************************
	//
  public TCARemoteException(String msg) {
    super(msg);
  }
}
