/*
 * Builds a JSON array of album records from an Atom feed while a SAX parser walks it. Each entry
 * start adds a fresh object to the public m_albums array, and that same object is filled in as the
 * entry's child elements close, so the array holds the records while parsing is still running.
 * Element text is gathered in characters between a start and its matching end. endElement maps the
 * known child names to record keys. Read m_albums only after parsing finishes.
 */
package com.bravazo.shutterfolio.operations;

import com.bravazo.shutterfolio.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumHandler extends DefaultHandler {
    /**
     * True only between an element's start and its end, so text that follows a closed nested child
     * is not added to the parent's value.
     */
    Boolean currentElement = false;
    String currentValue = null;

    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;
    SmugMug m_smugMug = null;

    public JSONArray m_albums = new JSONArray();

    public AlbumHandler(SmugMug smugMug) {
        m_smugMug = smugMug;
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        currentElement = true;
        // Reset at every start because characters may deliver the text in several chunks, which
        // are joined below.
        currentValue = "";
        try {
            // The match on the local name is exact-case; localName is only filled in by a
            // namespace-aware parser.
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                // The object goes into the array before its fields exist, since the array keeps a
                // reference and sees the later puts.
                m_albums.put(m_currentObject);
                m_insideEntry = true;
            }
        }
        catch(Throwable e) {
            SmugMug.log("", e);
        }
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;
        try {
            if (localName.equals("entry")) {
                m_insideEntry = false;
            }
            else if (m_insideEntry) {
                // Matched case-insensitively; a photo-namespace id (gphoto:id) is not the album's
                // URL and is skipped.
                if (localName.equalsIgnoreCase("id") && !uri.contains("http://schemas.google.com/photos/20")) {
                    if (Constants.DEBUG_HTTP) SmugMug.log("In Parse: " + uri + " URL: " + currentValue);
                    m_currentObject.put("URL", currentValue);
                    // the album id is the part of the URL after "albumid/"
                    int index = currentValue.indexOf("albumid/");
                    // For a value ending ".../albumid/12345", the index points at "albumid/", so
                    // skipping its 8 characters yields "12345".
                    m_currentObject.put("id", currentValue.substring(index + "albumid/".length()));
                }
                else if (localName.equalsIgnoreCase("title")) {
                    if (Constants.DEBUG_HTTP) SmugMug.log("In Parse: " + uri + " title: " + currentValue);
                    m_currentObject.put("Title", currentValue);
                }
                else if (localName.equalsIgnoreCase("updated")) {
                    m_currentObject.put("LastUpdated", currentValue);
                }
                else if (localName.equalsIgnoreCase("published")) {
                    m_currentObject.put("Created", currentValue);
                }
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
