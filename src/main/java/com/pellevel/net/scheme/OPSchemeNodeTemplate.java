/*
 * A named template for one record kind. It maps field names to fields in the order they were
 * added, keeps a separate map of default values, and stores a total length that callers set;
 * nothing here computes it.
 */
package com.pellevel.net.scheme;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 描述字段格式模板，由字段组成
 */
public class OPSchemeNodeTemplate implements Serializable {
	private static final long serialVersionUID = 1977713211684014141L;

	/**
	 * 记录不重复ID
	 */
	private int id;
	private String name;
	private int totalLength; // 最大字节长度

	// 字段默认值
	private Map<String, String> defaultValueMap;

	// 对应数据库元组描述字段
	private Map<String, OPSchemeField> fieldMap;

	public OPSchemeNodeTemplate(int id, String name) {
		this.defaultValueMap = new HashMap<String, String>(5);
		// LinkedHashMap keeps the fields in the order they were added for anyone who walks
		// getFieldMap.
		this.fieldMap = new LinkedHashMap<String, OPSchemeField>();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return name;
	}

	public OPSchemeField put(String schemeFieldName, OPSchemeField field) {
		return this.fieldMap.put(schemeFieldName, field);
	}

	public OPSchemeField get(String schemeFieldName) {
		return this.fieldMap.get(schemeFieldName);
	}

	public Map<String, OPSchemeField> getFieldMap() {
		return this.fieldMap;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	public void putDefaultValue(String schemeFieldName, String defaultValue) {
		this.defaultValueMap.put(schemeFieldName, defaultValue);
	}

	public Map<String, String> getDefaultValueMap() {
		return this.defaultValueMap;
	}

	/**
	 * TM字段是否支持毫秒
	 * 
	 * @return
	 */
	@JsonIgnore
	public final boolean isSupportTMFieldMs() {
		// 是否支持ms
		OPSchemeField field = fieldMap.get("TM");
		// Returns true only when a field named "TM" exists and its value type is 11. @JsonIgnore
		// keeps Jackson from writing this getter out as a property.
		if (field != null && field.getValueType() == 11) {
			return true;
		}
		return false;
	}
}
