/*
 * Turns numeric protocol error codes into exceptions whose message includes a description looked
 * up from an XML resource. The class loads that resource into a shared map during static
 * initialisation. The constructors and getError only read the map, so a code with no entry shows
 * as null.
 */
package com.pellevel.net.exception.io;

import com.pellevel.net.log.OPLogger;
import com.pellevel.net.utils.ResourceUtils;
import com.pellevel.net.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetIOProtocolException extends IOException {
	/**
	 * Shared by every instance and filled by parseErrorCode; keys are the parsed id attributes.
	 */
	private static final Map<Integer, String> codeMap = new HashMap<Integer, String>();
	private int errorCode;
	static {
		parseErrorCode();
	}
	public static void parseErrorCode(){
		Document document = null;
		InputStream in = ResourceUtils.getRelativeResourceStream("com/pellevel/net/resource/errorcode.xml");
		try {
			document = XMLUtils.parse(in);
		} catch (Exception e) {
			OPLogger.error("com/pellevel/net/resource/errorcode.xml not exist or  illegal",e);
		}
		// without a readable error code file the map simply stays empty
		if (document == null) {
			return;
		}
		NodeList errorTags = document.getElementsByTagName("error");
		for (int i = 0; i < errorTags.getLength(); i++) {
			Node errorTag = errorTags.item(i);
			NodeList errors = errorTag.getChildNodes();
			for (int j = 0; j < errors.getLength(); j++) {
				Node code = errors.item(j);
				// Only element children are read, which skips the whitespace text nodes between
				// tags; a repeated id overwrites the earlier description.
				if (code instanceof Element) {
					Element codeE = (Element) code;
					String id = codeE.getAttribute("id");
					String des = codeE.getAttribute("des");
					codeMap.put(Integer.parseInt(id), des);
				}
			}
		}
	}
	public static String getError(int code){
		return codeMap.get(code);
	}
	public NetIOProtocolException(int errorCode){
		// For code 7 with no loaded entry the message reads "ErrorCode is 7,info:null".
		super("ErrorCode is " + errorCode +",info:"+codeMap.get(errorCode));
		this.errorCode = errorCode;
	}
	public NetIOProtocolException(int errorCode,String message) {
		super("ErrorCode is " + errorCode +",info:"+codeMap.get(errorCode)+","+message);
		this.errorCode = errorCode;
	}
	public int getErrorCode() {
		return errorCode;
	}
}
