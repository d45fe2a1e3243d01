package com.pellevel.net.utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLUtils {

	public static Document parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}
}
