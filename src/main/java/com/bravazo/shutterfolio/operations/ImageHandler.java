/*
 * Builds one JSON record per feed entry describing a photo, kept in the public m_images array, as
 * a SAX parser reads the document. startElement opens a record and reads the attributes of content
 * and self link elements. endElement copies the text of id, summary, title, width, height and date
 * into the record. The shared flag, set when the id closes, decides whether later content elements
 * store their urls, so the order of elements inside an entry matters. Text is reset at each start
 * and joined across characters calls.
 */
package com.bravazo.shutterfolio.operations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageHandler extends DefaultHandler {
    Boolean currentElement = false;
    String currentValue = null;

    JSONObject m_currentObject = null;
    boolean m_insideEntry = false;
    boolean m_width100 = false;

    public JSONArray m_images = new JSONArray();

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        currentElement = true;
        currentValue = "";
        try {
            if (localName.equals("entry")) {
                m_currentObject = new JSONObject();
                m_images.put(m_currentObject);
                // This default gives every record a Caption even when the entry has no summary
                // element.
                m_currentObject.put("Caption", "");
                m_insideEntry = true;
                m_width100 = false;
            }
            else if (m_insideEntry && localName.equals("content") && uri.contains("http://search.yahoo.com/mrss/")) {
                // Only entries whose id has already closed as a shared id get image URLs; content
                // elements seen before the id are ignored.
                if (m_currentObject.has("shared")) {
                    // small renditions are used as the tiny thumbnail, the others as the full image
                    String width = attributes.getValue("width");
                    // For widths 144 and 800, the first sets TinyURL and the second sets URL. A
                    // later rendition of the same kind replaces the earlier one. A missing or
                    // non-numeric width throws into the catch below.
                    if (Integer.valueOf(width) < 200) {
                        m_currentObject.put("TinyURL", attributes.getValue("url"));
                    }
                    else {
                        m_currentObject.put("URL", attributes.getValue("url"));
                    }
                    m_currentObject.put("Format", "JPG");
                }
            }
            else if (m_insideEntry && localName.equals("link") && "self".equals(attributes.getValue("rel"))) {
                // the entry's own link, ".../user/<owner>/albumid/...", names the photo's owner
                m_currentObject.put("User", attributes.getValue("href"));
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
                if (localName.equalsIgnoreCase("id")) {
                    // A shared id such as ".../share/abc" keeps only "abc", the text after the
                    // last slash, and the record is marked shared.
                    if (currentValue.indexOf("shutterfly.com/share") != -1) {
                        m_currentObject.put("id", currentValue.substring(currentValue.lastIndexOf('/')+1));
                        m_currentObject.put("shared", "true");
                    }
                    else {
                        m_currentObject.put("id", currentValue);
                    }
                }
                else if (localName.equalsIgnoreCase("summary")) {
                    m_currentObject.put("Caption", currentValue);
                }
                else if (localName.equalsIgnoreCase("title")) {
                    m_currentObject.put("FileName", currentValue);
                }
                else if (localName.equalsIgnoreCase("width")) {
                    m_currentObject.put("Width", currentValue);
                }
                else if (localName.equalsIgnoreCase("height")) {
                    m_currentObject.put("Height", currentValue);
                }
                else if (localName.equalsIgnoreCase("date")) {
                    m_currentObject.put("Date", currentValue);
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
