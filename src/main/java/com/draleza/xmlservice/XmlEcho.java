/*
 * Echoes the parsed request back: the DOM is serialized through Crimson's XmlDocument, which the
 * parser must have produced for the cast to succeed, and appended after the request stamp.
 */
package com.draleza.xmlservice;

import com.draleza.service.Request;

import java.io.StringWriter;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;

public class XmlEcho extends XmlHandler
{
	public void handleXmlRequest(Request req, Document doc) throws Exception
	{
		StringWriter str = new StringWriter();
		((XmlDocument) doc).write(str);

		req.appendStamp();
		req.output.append(str.toString());
	}
}
