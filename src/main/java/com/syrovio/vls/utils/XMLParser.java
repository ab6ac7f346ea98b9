package com.syrovio.vls.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class XMLParser {

    public Document getDomElement(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try {
                return builder.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                NativeUtils.ErrorLog("XMLParser", e.toString());
                return builder.newDocument();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getValue(Element item, String tag) {
        if (item == null) {
            return "";
        }
        NodeList nodes = item.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
