/*
 * Small XML helpers for the license text: they parse a stream into a DOM Document and select one
 * node, or its text, by XPath. Parse and XPath failures both come out as an unchecked
 * LicenseException, so callers deal with a single error type.
 */
package com.prirazo.license.common.utils;

import com.prirazo.license.common.exception.LicenseException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DocUtil {

    public static Document toDoc(InputStream is) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            throw new LicenseException(e);
        }
    }

    /**
     * 返回xpath所选节点的文本，没有节点时返回null
     */
    public static String getNodeValue(Node node, String xpath) {
        Node n = getNodeByPath(node, xpath);
        // getTextContent joins the text of every descendant, so an element with child elements
        // yields their text run together.
        return n == null ? null : n.getTextContent();
    }

    public static Node getNodeByPath(Node node, String xpath) {
        try {
            // NODE returns the first match in document order, or null when nothing matches. A
            // fresh XPath object is built on each call.
            return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new LicenseException(e);
        }
    }
}
