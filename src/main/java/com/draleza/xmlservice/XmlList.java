/*
 * Lists the simple child elements of the request's root element as name=value lines, one per
 * element, after the request stamp.
 */
package com.draleza.xmlservice;

import com.draleza.service.Request;

import org.w3c.dom.Document;

public class XmlList extends XmlHandler
{	
	public void handleXmlRequest(Request req, Document doc) throws Exception
	{
		String[][] p = nodesToStrings(doc.getDocumentElement().getChildNodes());
		StringBuffer output = new StringBuffer();
		
		for(int i = 0; i < p[0].length; i++) {
			output.append(p[0][i] + "=" + p[1][i] + "\n");
		}	
		
		req.appendStamp();
		req.output.append(output);
	}
}
