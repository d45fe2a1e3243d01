/*
 * Holds a database's scheme and protocol versions, its encoding and its last change date, together
 * with an OPScheme. The OPScheme holds static templates, dynamic templates and one extra field for
 * each record id. Callers register all three parts with putFieldTemplate. getOPDBSchemeMap then
 * merges them into a single map of fields by name for each id.
 */
package com.pellevel.net.scheme;

import com.pellevel.net.common.Version;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库元数据：版本信息、通信协议版本号、编码格式、最后修改时间，以及数据库内所有元组的描述字段模板
 */
public class OPDataBaseMetaData implements Serializable {
	private static final long serialVersionUID = -1555361752777225766L;

	// 数据库版本信息
	private Version schemeVersion;

	// 通信协议版本号
	private Version commProtocolVersion;

	private String encoding;

	// 最后修改时间
	private Date lastMofityDate;

	// 当前数据库元组描述字段元数据
	private OPScheme dbScheme;

	public OPDataBaseMetaData() {
		dbScheme = new OPScheme();
	}

	/**
	 * 添加一个描述字段模板
	 * 
	 * @param ids
	 * @param tempStatic
	 * @param tempDyn
	 * @param exField
	 */
	public void putFieldTemplate(int ids, OPSchemeNodeTemplate tempStatic,
			OPSchemeNodeTemplate tempDyn, OPSchemeField exField) {
		// The same id keys all three maps, which is what lets fillFieldMap find the parts again.
		Integer id = new Integer(ids);
		this.putStatic(id, tempStatic);
		this.putDynamic(id, tempDyn);
		this.putExField(id, exField);
	}

	public void putDynamic(Integer id, OPSchemeNodeTemplate temp) {
		dbScheme.putDynamic(id, temp);
	}

	public OPSchemeNodeTemplate getDynamic(Integer id) {
		return dbScheme.getDynamic(id);
	}

	public void putStatic(Integer id, OPSchemeNodeTemplate temp) {
		dbScheme.putStatic(id, temp);
	}

	public OPSchemeNodeTemplate getStatic(Integer id) {
		return dbScheme.getStatic(id);
	}

	public void putExField(Integer id, OPSchemeField ex) {
		dbScheme.putExField(id, ex);
	}

	public boolean hasExField(Integer id) {
		return dbScheme.hasExField(id);
	}

	public Version getSchemeVersion() {
		return schemeVersion;
	}

	public void setSchemeVersion(Version schemeVersion) {
		this.schemeVersion = schemeVersion;
	}

	public Version getCommProtocolVersion() {
		return commProtocolVersion;
	}

	public void setCommProtocolVersion(Version commProtocolVersion) {
		this.commProtocolVersion = commProtocolVersion;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Date getLastMofityDate() {
		return lastMofityDate;
	}

	public void setLastMofityDate(Date lastMofityDate) {
		this.lastMofityDate = lastMofityDate;
	}

	public OPScheme getDbScheme() {
		return dbScheme;
	}

	/**
	 * commProtocolVersion must be set first.
	 */
	public int getCommProtocolVersionMajor() {
		return commProtocolVersion.getMajor();
	}

	/**
	 * 获取数据字段结构
	 * 
	 * @return
	 */
	public Map<Integer, Map<String, OPSchemeField>> getOPDBSchemeMap() {
		// Builds a new map for each call. Changing the result does not change the stored
		// templates, but the field objects inside are shared.
		Map<Integer, Map<String, OPSchemeField>> map = new HashMap<Integer, Map<String, OPSchemeField>>();
		Map<Integer, OPSchemeNodeTemplate> staticMap = this.dbScheme.getStaticFieldTempMap();
		Map<Integer, OPSchemeNodeTemplate> dynMap = this.dbScheme.getDynamicFieldTempMap();

		// Only ids in the static map are included. Each of these ids must also have a dynamic
		// template, because fillFieldMap reads it directly.
		for (Integer key : staticMap.keySet()) {
			OPSchemeNodeTemplate staticTemp = staticMap.get(key);
			OPSchemeNodeTemplate dynTemp = dynMap.get(key);
			Map<String, OPSchemeField> fieldMap = new HashMap<String, OPSchemeField>();
			fillFieldMap(key, fieldMap, staticTemp, dynTemp);
			map.put(key, fieldMap);
		}
		return map;
	}

	private Map<String, OPSchemeField> fillFieldMap(Integer key,
			Map<String, OPSchemeField> fieldMap, OPSchemeNodeTemplate staticTemp,
			OPSchemeNodeTemplate dynTemp) {
		// Fields are added in order: static, then dynamic, then the extra field. A later put
		// replaces an earlier one with the same name. If both templates have "TM", the dynamic
		// field is kept.
		for (String fieldName : staticTemp.getFieldMap().keySet()) {
			OPSchemeField field = staticTemp.get(fieldName);
			fieldMap.put(fieldName, field);
		}
		for (String fieldName : dynTemp.getFieldMap().keySet()) {
			OPSchemeField field = dynTemp.get(fieldName);
			fieldMap.put(fieldName, field);
		}
		// The extra field is stored under the fixed key "EX", and it replaces any template field
		// with that name.
		OPSchemeField exField = this.dbScheme.getExField(key);
		if (exField != null)
			fieldMap.put("EX", exField);
		return fieldMap;
	}
}
