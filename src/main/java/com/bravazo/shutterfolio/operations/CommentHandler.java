/*
 * Collects comment records from an Atom feed into the public m_comments JSON array during a SAX
 * parse. Starting an entry adds a new object and marks that parsing is inside an entry. Closing
 * the entry's children copies their gathered text into fields. id and thumbnail are taken only
 * from the photo namespace, and published only from the Atom namespace. Text is built across
 * characters calls and reset at every element start.
 */
package com.bravazo.shutterfolio.operations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentHandler extends DefaultHandler {
    /**
     * Set at each start and cleared at each end, so text that follows a closed child element is
     * not gathered into its parent.
     */
    Boolean currentElement = false;
    String currentValue = null;

    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;

    public JSONArray m_comments = new JSONArray();

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        currentElement = true;
        currentValue = "";
        try {
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                m_comments.put(m_currentObject);
                m_insideEntry = true;
            }
        }
        catch(Throwable e) {
            // A failure is printed and parsing goes on with the next event.
            e.printStackTrace();
        }
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;
        try {
            if (localName.equals("entry")) {
                m_insideEntry = false;
            }
            else if (m_insideEntry) {
                if (localName.equalsIgnoreCase("id") && uri.contains("http://schemas.google.com/photos/20")) {
                    m_currentObject.put("Id", currentValue);
                }
                else if (localName.equalsIgnoreCase("name")) {
                    m_currentObject.put("User", currentValue);
                }
                else if (localName.equalsIgnoreCase("content")) {
                    m_currentObject.put("Text", currentValue);
                }
                else if (localName.equalsIgnoreCase("thumbnail") && uri.contains("http://schemas.google.com/photos/20")) {
                    m_currentObject.put("Thumbnail", currentValue);
                }
                else if (localName.equalsIgnoreCase("published") && uri.contains("http://www.w3.org/2005/Atom")) {
                    // cut the fractional seconds and turn "dateTtime" into "date time"
                    int dotIndex = currentValue.indexOf('.');
                    if (dotIndex != -1) {
                        currentValue = currentValue.substring(0, dotIndex);
                        currentValue = currentValue.replace('T', ' ');
                        m_currentObject.put("Date", currentValue);
                    }
                }
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }
    public void characters(char ch[], int start, int length) throws SAXException {
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }

}
