/*
 * Parses each request's input text as XML and passes the resulting DOM to handleXmlRequest, which
 * subclasses override; the base version does nothing. getXmlElement and nodesToStrings read simple
 * element text from the tree for those subclasses.
 */
package com.draleza.xmlservice;

import com.draleza.service.Request;
import com.draleza.service.RequestHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlHandler implements RequestHandler
{
	public void init() throws Exception
	{
	}

	public void handleRequest(Request req) throws Exception
	{
		StringBuffer input = req.getInput();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities where the parser supports it
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {}
		// crimson's factory predates setFeature and does not implement it
		catch (AbstractMethodError e) {}

		DocumentBuilder builder = factory.newDocumentBuilder();
		// external entities and DTDs are read as empty documents
		builder.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});

		// The input is already text, so the parser reads its characters as they are.
		Document doc = builder.
			parse(new InputSource(new StringReader(input.toString())));

		handleXmlRequest(req, doc);
	}

	public void handleXmlRequest(Request req, Document doc) throws Exception
	{
		
	}

	public void destroy()
	{
	}

	public String getXmlElement(Document doc, String tag)
	{
		// Takes the first element with that tag anywhere in the document and returns its first
		// child's value; an id element containing 42 gives 42. A missing or empty element throws
		// NullPointerException.
		Node n = doc.getElementsByTagName(tag).item(0);
		return n.getFirstChild().getNodeValue();
	}
	
	public String[][] nodesToStrings(NodeList nl)
	{
		List names = new ArrayList(nl.getLength());
		List values = new ArrayList(nl.getLength());
		
		for(int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Only elements whose first child is absent or text are kept, so nested elements and
			// text nodes between elements are skipped; an empty element yields an empty value.
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				Node n1 = n.getFirstChild();
				if(n1 == null || (n1.getNodeType() == Node.TEXT_NODE)) {
					String name = n.getNodeName();
					String value = (n1 == null ? "" : n1.getNodeValue());
					
					names.add(name);
					values.add(value);
				}
			}
		}
		
		// Row 0 holds the names and row 1 the matching values, one column per kept element.
		String[][] result = new String[2][names.size()];
		
		names.toArray(result[0]);
		values.toArray(result[1]);	
		
		return result;
	}
}
