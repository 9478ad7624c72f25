/*
 * Collects photo metadata, such as dimensions, file size and camera EXIF values, from one XML
 * document into the single public m_info JSON object during a SAX parse. There is no entry
 * tracking: every matching element anywhere in the document writes its key, so a later element
 * with the same name replaces an earlier value. Text is reset at each element start and joined
 * from characters calls until the element ends.
 */
package com.bravazo.shutterfolio.operations;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EXIFHandler extends DefaultHandler {
    Boolean currentElement = false;
    String currentValue = null;

    public JSONObject m_info = new JSONObject();

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        currentElement = true;
        currentValue = "";
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;
        try {
            // width, height and size count only in the photo namespace, and make, model and time
            // only in the EXIF namespace; fstop, exposure, flash, iso, focallength and title match
            // in any namespace.
            if (localName.equalsIgnoreCase("width") && uri.contains("http://schemas.google.com/photos/20")) {
                m_info.put("Width", currentValue);
            }
            else if (localName.equalsIgnoreCase("height") && uri.contains("http://schemas.google.com/photos/20")) {
                m_info.put("Height", currentValue);
            }
            else if (localName.equalsIgnoreCase("size") && uri.contains("http://schemas.google.com/photos/20")) {
                m_info.put("Size", currentValue);
            }
            else if (localName.equalsIgnoreCase("fstop")) {
                m_info.put("Aperture", currentValue);
            }
            else if (localName.equalsIgnoreCase("make") && uri.contains("http://schemas.google.com/photos/exif/2007")) {
                m_info.put("Make", currentValue);
            }
            else if (localName.equalsIgnoreCase("model") && uri.contains("http://schemas.google.com/photos/exif/2007")) {
                m_info.put("Model", currentValue);
            }
            else if (localName.equalsIgnoreCase("exposure")) {
                m_info.put("Exposure", currentValue);
            }
            else if (localName.equalsIgnoreCase("flash")) {
                m_info.put("Flash", currentValue);
            }
            else if (localName.equalsIgnoreCase("iso")) {
                m_info.put("ISO", currentValue);
            }
            else if (localName.equalsIgnoreCase("focallength")) {
                m_info.put("FocalLength", currentValue);
            }
            else if (localName.equalsIgnoreCase("time") && uri.contains("http://schemas.google.com/photos/exif/2007")) {
                m_info.put("Time", currentValue);
            }
            else if (localName.equalsIgnoreCase("title")) {
                m_info.put("Title", currentValue);
            }
        }
        catch(Throwable e) {
            // A failure while storing one value is printed, and parsing continues with the next
            // element.
            e.printStackTrace();
        }
    }
    public void characters(char ch[], int start, int length) throws SAXException {
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }

}
