/*
 * Asks a server running on this host to shut down. It reads the port from tcaserver.properties in
 * the working directory, defaulting to 8989, and sends a single frame carrying message code 99,
 * which ComponentWrapper treats as ending both the component and the server. Any failure,
 * including a missing properties file, is printed to standard error.
 */
package com.draleza.remote;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.Properties;

//***************************************************************************
//
public class StopServer implements Messages {

	//***********************************************************************
	//
	public static void main(String[] args) {
		try {
			String remoteHost = "localhost";
	
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream("tcaserver.properties")) {
				props.load(in);
			}
			int port = Integer.parseInt(props.getProperty("remote.port", "8989"));
			System.out.println("Ending server on " + remoteHost + ":" + port);
			Socket sock = new Socket(remoteHost, port);
			Pipe pipe = new Pipe(sock);
			pipe.putInt(99);
			pipe.Write();

		} catch (Exception e) {
		    System.err.println("Failed signalling end to server");
		    e.printStackTrace(System.err);
		}
	}
}
