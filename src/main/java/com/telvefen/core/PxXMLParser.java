/*
 * Wraps a Xerces DOMParser with lookup helpers. parse must run first, because getNode with a null
 * list searches the document it stores. Before parsing, the parser is set not to resolve external
 * entities or load external DTDs. getNode and getNodeValue swallow every exception and return null
 * or "". The static getElementContents works on any element and throws when its match is not
 * unique.
 */
package com.telvefen.core;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML Parser Class.
 */
public class PxXMLParser
{
  private DOMParser  m_parser;
  private Document   m_document;

  public PxXMLParser()
  {
      m_parser = new DOMParser();
  }
  
  public void parse(String xmlString) throws Exception
  {
    StringReader sreader = new StringReader(xmlString);
    InputSource  source  = new InputSource(sreader);
    
    // Keep external entities and DTDs from being resolved
    m_parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    m_parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    m_parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    
    m_parser.parse(source);
    m_document = m_parser.getDocument();
  }

  /**
   * With a null list, searches the whole document and may return an empty list. Otherwise it
   * searches descendants of item index and returns null when none match. A bad index or a
   * non-element item also yields null.
   */
  public NodeList getNode (NodeList node, int index, String tag)
  {
    NodeList nodes = null;

    try
    {
      if (node == null)  
          nodes = m_document.getElementsByTagName(tag);
      else
      {
          nodes = ((Element)node.item(index)).getElementsByTagName(tag);
          
          if (nodes.getLength() == 0)
              nodes = null;
      }
    }
    catch (Exception e) {}
    
    return nodes;
  }

  /**
   * An attribute named tag on item index wins. Otherwise it returns the value of the first child
   * of the first descendant element named tag, and "" when neither exists or on any error.
   */
  public String getNodeValue(NodeList node, int index, String tag)
  {
    NodeList  n;
    String    returnstring = "";

    try
    {
        Element   elem = (Element) node.item(index);

        NamedNodeMap nm = elem.getAttributes();
        int attrCount = nm.getLength();
        for (int i = 0; i < attrCount; i++)
        {
            Attr attr = (Attr) nm.item(i);
            if (tag.compareTo(attr.getNodeName()) == 0)
                return attr.getNodeValue();
        }

        n = elem.getElementsByTagName(tag);
        
        if (n.getLength() != 0)
        {
            NodeList n2 = n.item(0).getChildNodes();

            if (n2.getLength() != 0)
                returnstring = n2.item(0).getNodeValue();
        }
    }
    catch(Exception e) {}
    
    return returnstring;
  }
  
  public static String getElementContents(Element cParentElem, String strName) throws Exception
  {
    // Find the single named element and return the value of its first child
    
    NodeList cXMLNodes = cParentElem.getElementsByTagName(strName);
    
    // Exactly one match is required; zero or several matches throw. A matching element with no
    // children yields "".
    if (cXMLNodes.getLength() != 1)
        throw new Exception("Invalid <" + strName + "> element specified.");
    
    Node cXMLIter = cXMLNodes.item(0).getChildNodes().item(0);
    
    if (null == cXMLIter)
        return "";
    else
        return cXMLIter.getNodeValue();
  }
}
