/*
 * Imports an OPF file through a line-driven state machine. An opening tag line sets the command,
 * the object type and an optional parent. Each data line after it is parsed by readData and
 * collected. A line starting with "</" applies the collected batch to the connection and then
 * clears the state. INSERT, UPDATE and REPLACE build nodes or points, with keys passed through
 * DialectMap. DELETE removes entries by W3-prefixed names. Errors carry the line number.
 */
package com.pellevel.io;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPNode;
import com.pellevel.net.OPStaticInfo;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.utils.UUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 通过OPF文件进行导入操作。
 *OPF文件是有格式的规范。 如下格式是节点：
 *
<INSERT OBJECT="NODE">
dbnode.node,ED="节点描述"
</INSERT>
 *
 *
 *节点下在添加实时信息点的例子：
 *
<INSERT OBJECT="POINT" PARENT="dbnode.node">
p1,0,ED="点描述",EX="压力",LL="-3",HL="30",ZL="-2",ZH="26",DB="dbnode.record"
</INSERT>
* 
 */
public class OPFImporter implements IOPImporter {

	/**
	 * Maps lowercase aliases to two-letter field codes, e.g. desc to ED and low to BV. Lookups are
	 * case-sensitive.
	 */
	private static final Map<String, String> DialectMap = new HashMap<String, String>();
	private static final String BLANK_STRING = "";
	private static final char BLANK = ' ';
	private static final char YIN = '"';
	private static final char DOU = ',';
	private static final char EQUAL = '=';

	static {
		DialectMap.put("id", "ID");
		DialectMap.put("pt", "PT");
		DialectMap.put("ex", "EX");
		DialectMap.put("alias", "AN");
		DialectMap.put("desc", "ED");
		DialectMap.put("charst", "KR");
		DialectMap.put("fq", "FQ");
		DialectMap.put("dpu", "CP");
		DialectMap.put("hw", "HW");
		DialectMap.put("bit", "BP");
		DialectMap.put("lc", "LC");
		DialectMap.put("ap", "AP");
		DialectMap.put("archived", "AR");
		DialectMap.put("fm", "FM");
		DialectMap.put("eu", "EU");
		DialectMap.put("iv", "IV");
		DialectMap.put("low", "BV");
		DialectMap.put("high", "TV");
		DialectMap.put("ll", "LL");
		DialectMap.put("hl", "HL");
		DialectMap.put("zl", "ZL");
		DialectMap.put("zh", "ZH");
		DialectMap.put("comp", "KZ");
		DialectMap.put("db", "DB");
		DialectMap.put("db_type", "DT");
		DialectMap.put("set", "ST");
		DialectMap.put("reset", "RS");
	}

	/**
	 * 
	 * 读取一行 </br>
	 * 会自己trim()
	 */
	public static String readLine(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line != null) {
			return line.trim();
		}
		return null;
	}

	/**
	 * 
	 * 取得中间的字符 for example "abcd" will return abcd;
	 */
	public static String getCenterString(String str) throws IOException {
		// Drops the first and last characters whatever they are, so the input needs at least two
		// characters.
		return str.substring(1, str.length() - 1);
	}

	public void importData(IOPConnect connect, File file) throws IOException,
			FileFormatException {
		if (file == null || connect == null) {
			throw new NullPointerException();
		}

		InputStreamReader reader = null;
		BufferedReader br = null;
		// Counts physical lines from 1, including blank ones, because the loop's update step also
		// runs after each continue. This is the row reported in errors.
		int index = 1;
		try {
			reader = new InputStreamReader(new FileInputStream(file),
					connect.getDataBaseMetaData().getEncoding());
			br = new BufferedReader(reader);
			long start = System.currentTimeMillis();
			String line = readLine(br);
			String command = null;
			String object = null;
			String parent = null;
			int parentID = -1;
			List<OPImportData> opIDatas = new ArrayList<OPImportData>();
			for (; line != null; line = readLine(br), index++) {
				if ("".equals(line)) {
					continue;
				}
				// 表示要执行语句
				if (line.startsWith("</")) {
					// Any line starting with "</" closes the block, whatever name follows it. A
					// block with no opening tag before it is rejected here.
					if (command == null || object == null) {
						throw new FileFormatException(index, "command:"
								+ command + ",object:" + object);
					}
					if ("INSERT".equals(command) || "UPDATE".equals(command)
							|| "REPLACE".equals(command)) {
						// 添加节点的情况
						if ("NODE".equals(object)) {
							int size = opIDatas.size();
							OPNode[] nodes = new OPNode[size];
							int indx = 0;
							for (OPImportData opdata : opIDatas) {
								nodes[indx] = connect.createNode(0, opdata
										.getAtt(0));
								Map<String, String> ps = opdata.getPropertys();
								for (String key : ps.keySet()) {
									String value = ps.get(key);
									key = getDialectKey(key);
									OPSchemeField field = nodes[indx]
											.getFieldTemp().get(key);
									if (field != null) {
										nodes[indx].putValue(key, value);
									}
								}
								indx++;
							}
							// REPLACE and UPDATE translate the nodes into point infos and back
							// around the point-info calls. Otherwise the nodes are inserted.
							nodes = "REPLACE".equals(command) ? OPNode.translate(connect
									.modifyPointStaticInfos(OPNode.translate(nodes)))
									: "UPDATE".equals(command) ? OPNode.translate(connect
									.updatePointStaticInfos(OPNode.translate(nodes)))
									: connect.insertNodes(nodes);
						}
						// 添加点的情况
						else if ("POINT".equals(object)) {
							int size = opIDatas.size();
							OPStaticInfo[] infos = new OPStaticInfo[size];
							int indx = 0;
							for (OPImportData opdata : opIDatas) {
								// The second field is the point type. It is parsed as an int when
								// UUtils.isNumeric accepts it and passed as text otherwise, so a
								// point line needs both a name and a type.
								String pointTypeString = opdata.getAtt(1);
								if (UUtils.isNumeric(pointTypeString)) {
									int rt = Integer.parseInt(pointTypeString);
									infos[indx] = connect.createStaticInfo(
											parentID, opdata.getAtt(0), rt);
								} else {
									infos[indx] = connect.createStaticInfo(
											parentID, opdata.getAtt(0),
											pointTypeString);
								}
								Map<String, String> ps = opdata.getPropertys();
								for (String key : ps.keySet()) {
									String value = ps.get(key);
									key = getDialectKey(key);
									OPSchemeField field = infos[indx]
											.getFieldTemp().get(key);
									// A key with no template field is dropped, except EX, which
									// becomes the point's calculation expression.
									if (field != null) {
										infos[indx].putValue(key, value);
									} else if ("EX".equals(key)) {
										infos[indx].setCalcExpression(value);
									}
								}
								indx++;
							}
							infos = "REPLACE".equals(command) ? connect
									.modifyPointStaticInfos(infos) : "UPDATE"
									.equals(command) ? connect
									.updatePointStaticInfos(infos) : connect
									.insertPointStaticInfos(infos);
						} else {
							throw new FileFormatException(index, "command:"
									+ command + ",object:" + object);
						}
					} else if ("DELETE".equals(command)) {
						if ("NODE".equals(object)) {
							int size = opIDatas.size();
							int indx = 0;
							String[] nodeNames=new String[size];
							for(OPImportData opdata : opIDatas){
								// Nodes are deleted as W3.name and points as W3.parent.name, using
								// the block's PARENT. Both go through deletePointStaticInfos.
								nodeNames[indx]="W3."+opdata.getAtt(0);
								indx++;
							}
							connect.deletePointStaticInfos(nodeNames);
						}
						else if ("POINT".equals(object)) {
							int size = opIDatas.size();
							int indx = 0;
							String[] infoName=new String[size];
							for(OPImportData opdata : opIDatas){
								infoName[indx]="W3."+parent+"."+opdata.getAtt(0);
								indx++;
							}
							connect.deletePointStaticInfos(infoName);
						}
					} else {
						throw new FileFormatException(index, "command:"
								+ command + ",object:" + object);
					}
					command = null;
					object = null;
					parent = null;
					parentID = -1;
					opIDatas = new ArrayList<OPImportData>();
					continue;
				}
				// 表示指令和对应的
				if (line.startsWith("<")) {
					// Strips the angle brackets and splits on single spaces. <INSERT
					// OBJECT="POINT" PARENT="db.n"> yields INSERT, OBJECT="POINT" and
					// PARENT="db.n", so attribute values must not contain spaces or equals signs.
					line = line.substring(1, line.length() - 1);
					String[] ccs = line.split(" ");
					command = ccs[0];
					// 取得类型信息
					for (int i = 1; i < ccs.length; i++) {
						String[] child = ccs[i].split("=");
						if ("OBJECT".equals(child[0])) {
							object = getCenterString(child[1]);
						} else if ("PARENT".equals(child[0])) {
							parent = getCenterString(child[1]);
							if (!UUtils.isEmpty(parent)) {
								// The parent is looked up under the W3 prefix. An unknown parent
								// stops the import at the current line.
								OPNode parentNode = connect
										.getNodeByNodeName("W3." + parent);
								if (parentNode == null) {
									throw new FileFormatException(index, "parent:"
											+ parent);
								}
								parentID = parentNode.getID();
							}
						}
					}
				}
				// 其它表示对应的是数据信息
				else {
					OPImportData data = readData(line);
					if (data != null) {
						opIDatas.add(data);
					}
				}
			}
			System.out.println("Cost time:"
					+ (System.currentTimeMillis() - start));
		} catch (IOException e) {
			e.printStackTrace();
			// Read failures, including a missing file or an unsupported encoding, are rethrown as
			// FileFormatException for the line reached.
			throw new FileFormatException(index, " Exception.");
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the mapped code, or the key itself when it has no alias, so LL passes through
	 * unchanged.
	 */
	private static String getDialectKey(String key) {
		String value = DialectMap.get(key);
		return value == null ? key : value;
	}

	/**
	 * Scans the line one character at a time. Comma-separated text before the first '=' becomes
	 * positional fields. After that, each key=value pair becomes a property, and text with no '='
	 * is discarded. Example: p1,0,ED="desc",LL=-3 gives the fields p1 and 0 and the properties
	 * ED=desc and LL=-3.
	 */
	private OPImportData readData(String line) {

		char[] dst = new char[line.length()];
		line.getChars(0, line.length(), dst, 0);
		List<String> attributes = new ArrayList<String>();// 属性
		Map<String, String> propertys = new HashMap<String, String>();
		StringBuffer temp = new StringBuffer();
		String key = null;
		String value = null;
		char c;
		int checkSize=dst.length-1;
		for (int i = 0; i < dst.length; i++) {
			c = dst[i];
			switch (c) {
			case DOU:
				if (key == null) {
					attributes.add(temp.toString().trim());
				}
				temp = new StringBuffer();
				break;
			case EQUAL:
				key = temp.toString().trim();
				temp = new StringBuffer();
				// next character
				i++;
				// Reads the character after '='. The line must not end right after '=', and every
				// quote must be closed, or indexing runs past the array and throws.
				c = dst[i];
				// 翻过空格
				while (c == BLANK) {
					i++;
					c = dst[i];
				}
				// 如果不是引号，则going to ","
				if (c != YIN) {
					// An unquoted value runs to the next comma or to the end of the line. The loop
					// leaves i on that comma, and the for-update steps past it.
					while (c != DOU) {
						temp.append(c);
						if (i >= checkSize) {
							break;
						}
						i++;
						c = dst[i];
					}
				}
				// 是的话找下一个引号
				else {
					// 跳过第一个“
					i++;
					c = dst[i];
					while (c != YIN) {
						temp.append(c);
						// A backslash keeps itself and the next character, so an escaped quote
						// does not end the value.
						if(c=='\\'){
							i++;
							c=dst[i];
							temp.append(c);
						}
						i++;
						c = dst[i];
					}
					// After the closing quote, everything up to the next comma is skipped, unless
					// the quote is the last character.
					if (i < checkSize) {
						// 跳过后面的”
						i++;
						c = dst[i];
						while (c != DOU) {
							i++;
							c = dst[i];
						}
					}
				}
				value = temp.toString().trim();
				propertys.put(key, value);
				temp = new StringBuffer();
				break;
			default:
				temp.append(c);
				break;
			}
		}
		// 行尾最后一个属性后面没有逗号
		if (key == null && temp.length() > 0) {
			attributes.add(temp.toString().trim());
		}

		String[] atts = attributes.toArray(new String[attributes.size()]);
		return new OPImportData(atts, propertys);
	}

	/**
	 * One parsed data line: positional fields in order, with the name first and, for points, the
	 * type second, plus the untranslated property map.
	 */
	class OPImportData {

		private String[] atts;
		private Map<String, String> propertys;

		public OPImportData(String[] atts, Map<String, String> propertys) {
			super();
			this.atts = atts;
			this.propertys = propertys;
		}

		public String getAtt(int i) {
			return atts[i];
		}

		public Map<String, String> getPropertys() {
			return this.propertys;
		}
	}
}
