/*
 * Represents failures in the real-time database client. An instance wraps another exception, holds
 * a numeric protocol error code, or carries a plain message, and getMessage chooses among these in
 * that order. A static block loads code descriptions from an errorcode.xml resource next to the
 * class and registers the request command names. getErrorDescription, getOperateName and getLog
 * read these tables. The two batch factories also keep the keys, the operation name and the
 * per-key codes so that getLog can report each key's outcome.
 */
package com.pellevel.net.oo;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.oo.im.Configurations;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class OPException extends Exception
{
	private static final long serialVersionUID = 5342655040150396950L;
	
	private static final String TAG_CODE = "code";
	private static final String ATTR_ID = "id";
	private static final String ATTR_DESC = "des";
	private static final boolean DEBUG = true;
	/**
	 * The static block fills this from each code element's id and des attributes. Any exception
	 * there is only logged, so entries read before the failure stay and the rest are missing.
	 */
	private static final HashMap<Integer, String> mapErrorCode2Desc = new HashMap<Integer, String>();
	/**
	 * This is filled after the XML loop, so a failure while reading the XML leaves it empty as
	 * well.
	 */
	private static final HashMap<Integer, String> mapOP2Desc = new HashMap<Integer, String>();

	public static void log(Exception ex)
	{
		// DEBUG is fixed to true, so every call prints the stack trace.
		if (DEBUG)
			ex.printStackTrace();
	}
	static
	{
		try
		{
			URL u = OPException.class.getResource("errorcode.xml");
			final DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder builder = factory.newDocumentBuilder();
			// If the resource is missing, u is null. The exception this causes goes to the catch
			// below, and both maps stay unfilled.
			final Document doc = builder.parse(u.toString());
			final NodeList nl = doc.getElementsByTagName(TAG_CODE);

			for (int i = 0; i < nl.getLength(); i++)
			{
				final Node node = nl.item(i);
				// Skip text nodes
				if(!(node instanceof Text))
				{
					final NamedNodeMap nnm = node.getAttributes();
					// Each code element needs both attributes and an integer id. Otherwise the
					// exception ends the whole load, and a repeated id replaces the earlier
					// description.
					final String idStr = nnm.getNamedItem(ATTR_ID)
							.getNodeValue();
					final String descStr = nnm.getNamedItem(ATTR_DESC)
							.getNodeValue();
					final int id = Integer.parseInt(idStr);
					mapErrorCode2Desc.put(id, descStr);
				}
			}
			
			mapOP2Desc.put(OPNetConst.REQUEST_CMD_INSERT, "INSERT");
			mapOP2Desc.put(OPNetConst.REQUEST_CMD_DELETE, "DELETE");
			mapOP2Desc.put(OPNetConst.REQUEST_CMD_MODIFY, "MODIFY");
			mapOP2Desc.put(OPNetConst.REQUEST_CMD_SELECT, "SELECT");
			mapOP2Desc.put(OPNetConst.REQUEST_CMD_UPDATE, "UPDATE");
		}catch (final Exception ex){
			log(ex);
		}
	}

	public final static int ERROR_MASK_JAVA = 1000;
	public final static int ERROR_MASK_JAVART = 2000;
	public final static int ERROR_MASK_NET = 3000;
	public final static int ERROR_MASK_NOS = 4000;
	/**
	 * A value of 0 means no protocol code, and getMessage then falls back to the plain message.
	 */
	int errorNumber;
	Exception internalException;
	/**
	 * Only the batch factories set these three fields, and getLog reads them.
	 */
	Collection<?> batchKey;
	String operate;
	Map<?, Integer> mapKey2Error;

	public OPException()
	{
		super();
	}

	public OPException(Exception ex)
	{
		super();
		this.internalException = ex;
	}

	public OPException(int netProtocolErrorCode)
	{
		super();
		this.errorNumber = netProtocolErrorCode;
	}

	public OPException(String msg)
	{
		super(msg);
	}

	public int getErrorNumber()
	{
		return errorNumber;
	}

	public void setErrorNumber(int errorNumber)
	{
		this.errorNumber = errorNumber;
	}

	public Exception getInternalException()
	{
		return internalException;
	}

	public void setInternalException(Exception internalException)
	{
		this.internalException = internalException;
	}

	@Override
	public String getMessage()
	{
		// A wrapped exception wins and supplies its own message, or its class name when that
		// message is null. A nonzero code comes next: 5 becomes "5(desc)", or "5(null)" when the
		// table has no entry for 5.
		if (internalException != null)
		{
			String msg = this.internalException.getMessage();
			if(msg == null)
				return internalException.getClass().getName();
			else
				return internalException.getMessage();
		} else if (errorNumber == 0)
		{
			return super.getMessage();
		}else
		{
			return errorNumber + "(" + mapErrorCode2Desc.get(errorNumber) + ")";
		}
	}

	public static String getErrorDescription(int errorCode)
	{
		return errorCode + "(" + mapErrorCode2Desc.get(errorCode) + ")";
	}

	public static OPException createArgumentIllegal(String arg, String message)
	{
		String msg = "Argument:" + arg + " is illegal." + message;
		return new OPException(msg);
	}

	public static OPException createFieldNotFound(String name, int type)
	{
		String msg = "FieldName: " + name + " FieldReturnType:" + type
				+ " is not found.";
		return new OPException(msg);
	}
	
	public static OPException createFieldNotFound(String name)
	{
		String msg = "FieldName: " + name + " is not found.";
		return new OPException(msg);
	}

	public static OPException createNoField(OPBlock datablock, String fieldName)
	{
		String objectName = "???";
		String pointName = "???";
		OPMetadata schemeObject = datablock.getMetadata();
		if (schemeObject != null)
		{
			objectName = schemeObject.getName();
			// PN is read only when the metadata defines that field. Without metadata or without
			// PN, the message keeps the ??? placeholders.
			OPField schemeField = schemeObject.getField(OPObject.FIELD_PN);
			if(schemeField != null)
				pointName = (String)datablock.getValue(OPObject.FIELD_PN);
		}

		String msg = objectName + ":" + pointName + " ,field:" + fieldName
				+ " is not found.";
		return new OPException(msg);
	}
	public static OPException createNetProtocol(int errorCode)
	{
		String msg = "Error:" + getErrorDescription(errorCode);
		return new OPException(msg);
	}
	public static OPException createNetProtocol(int  errorCode, String message)
	{
		// A non-empty message gets a leading comma. A null message is appended as the text null.
		if (message != null && !message.equals(""))
			message = "," + message;

		String msg = "Error:" + getErrorDescription(errorCode) + " " + message;
		return new OPException(msg);
	}
	
	public static OPException createFieldTypeConvert(String fieldName, Object obj, String typeName)
	{
		String msg = "字段" + fieldName + "的值为‘" + obj + "’；"
				+ "不能被转型为" + typeName + "类型." ;		
		return new OPException(msg);
	}
	
	public static OPException createOperatedCount(int inputCount, int outputCount)
	{
		return new OPException("协议错误:传入" + inputCount + 
				"个对象，实际操作了" + outputCount + "个对象。");
	}
	public static OPException createLoginFail(String userName, int errorCode)
	{
		return new OPException("User '" + userName
				+ "' login fail code " + getErrorDescription(errorCode)  + "...");
	}
	public static OPException createDiscconected()
	{
		return new OPException("Connect to database fail...");
	}
	public static OPException createUnimplements()
	{
		return new OPException("unimplement function ...");
	}
	
	public static OPException createBatchOperate(Collection<?> keys, String operate, Map<?, Integer> errors)
	{
		String errorDesc = "";
		// Only keys that have an entry in errors add a line, in the form operate, tab,
		// description, tab, "at key". Keys with no entry add nothing.
		for(Object key : keys)
		{
			Integer error = errors.get(key);
			if(error != null)
			{
				errorDesc += "\n";
				errorDesc += operate;
				errorDesc += "\t";
				errorDesc += getErrorDescription(errors.get(key));
				errorDesc += "\t";
				errorDesc += "at " + key;
			}
		}
		
		OPException ex = new OPException("Batch operate exception ..." + errorDesc);
		ex.batchKey = keys;
		ex.mapKey2Error = errors;
		ex.operate = operate;
		return ex;
	}
	
	public static OPException createBatchOperate(Collection<?> keys, int operateCode, int[] result)
	{
		String errorDesc = "";
		int idx = 0;
		Map<Object, Integer> mapKey2Error = new HashMap<Object, Integer>();
		String operate = getOperateName(operateCode);
		for(Object key : keys)
		{
			// result is read in the iteration order of keys, so it must hold at least keys.size()
			// codes in that order. For keys [a, b] and result {0, 12}, only b adds a line, and the
			// map is {b=12}.
			int errorCode = result[idx++];
			if (errorCode != 0)
			{
				errorDesc += "\n";
				errorDesc += operate;
				errorDesc += "\t";
				errorDesc += getErrorDescription(errorCode);
				errorDesc += "\t";
				errorDesc += "at " + key;
				mapKey2Error.put(key, errorCode);
			}
		}
		
		OPException ex = new OPException("Batch operate exception ..." + errorDesc);
		ex.batchKey = keys;
		ex.mapKey2Error = mapKey2Error;
		ex.operate = operate;
		// This returns null instead of an exception when every code is zero, so callers must check
		// for null before throwing.
		if(mapKey2Error.size() > 0)
			return ex;
		else
			return null;
	}
	
	public static String getOperateName(int operate)
	{
		String desc = mapOP2Desc.get(operate);
		// Codes that were never registered, or any code when the static block failed early, map to
		// Configurations.UNKNOWN.
		if(desc == null)
			return Configurations.UNKNOWN;
		return desc;
	}
	
	public String getLog()
	{
		// Each batch key is reported as success or as its failure code with description. Keys
		// without an entry in mapKey2Error count as successes.
		if(batchKey != null)
		{
			String result = "";
			for(Object key : batchKey)
			{
				result += this.operate + "\t" + key + "\t";
				Integer errorCode = mapKey2Error.get(key);
				if(errorCode != null)
					result += "fail error code:" + errorCode + "(" + mapErrorCode2Desc.get(errorCode) + ").";
				else
					result += "success.";
			}
			return result;
		}
		return "只有批量操作才有错误日志。";
	}
}
