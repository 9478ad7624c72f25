/*
 * Turns a feed of contact entries into the public m_contacts JSON array while a SAX parser reads
 * it. Each entry start adds a new object. Inside an entry, closing id, image and title elements
 * stores their text under the id, thumbnail and name keys, matched without regard to case and in
 * any namespace. The text for each element is joined from characters calls after startElement
 * clears it.
 */
package com.bravazo.shutterfolio.operations;

import com.bravazo.shutterfolio.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactHandler extends DefaultHandler {
    Boolean currentElement = false;
    String currentValue = null;

    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;
    SmugMug m_smugMug = null;

    public JSONArray m_contacts = new JSONArray();

    public ContactHandler(SmugMug smugMug) {
        m_smugMug = smugMug;
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        currentElement = true;
        currentValue = "";
        try {
            // The object is added to the array first and filled later, since the array keeps a
            // reference to it.
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                m_contacts.put(m_currentObject);
                m_insideEntry = true;
            }
        }
        catch(Throwable e) {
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
                // The match ignores case and namespace, so each id element in the entry overwrites
                // the previous id value.
                if (localName.equalsIgnoreCase("id")) {
                    if (Constants.DEBUG_EMAIL) SmugMug.log("In Parse: " + uri + " URL: " + currentValue);
                    m_currentObject.put("id", currentValue);
                }
                else if (localName.equalsIgnoreCase("image")) {
                    m_currentObject.put("thumbnail", currentValue);
                }
                else if (localName.equalsIgnoreCase("title")) {
                    m_currentObject.put("name", currentValue);
                }
            }
            // This check runs whether or not an entry is open, so a date element writes Date into
            // the most recently started entry object.
            if (localName.equalsIgnoreCase("date")) {
                m_currentObject.put("Date", currentValue);
            }
        }
        catch(Throwable e) {
            SmugMug.log("", e);
        }
    }
    public void characters(char ch[], int start, int length) throws SAXException {
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }

}
