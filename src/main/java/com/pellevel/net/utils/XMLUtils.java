/*
 * Parses an XML stream into a DOM Document with a factory that rejects any DOCTYPE declaration, so
 * a document carrying one fails to parse.
 */
package com.pellevel.net.utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLUtils {

	public static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 不读 DTD, 也就没有外部实体
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(in);
	}
}
