/*
 * Stores three maps keyed by record id: static templates, dynamic templates and one extra field
 * per id. The getters return the stored maps themselves, so callers can change them.
 */
package com.pellevel.net.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OPScheme implements Serializable {

	private static final long serialVersionUID = 8569992408806571451L;

	// 静态描述字段
	protected Map<Integer, OPSchemeNodeTemplate> staticFieldTempMap;

	// 动态描述字段
	protected Map<Integer, OPSchemeNodeTemplate> dynamicFieldTempMap;

	protected Map<Integer, OPSchemeField> exFields;

	public OPScheme() {
		staticFieldTempMap = new HashMap<Integer, OPSchemeNodeTemplate>();
		dynamicFieldTempMap = new HashMap<Integer, OPSchemeNodeTemplate>();

		exFields = new HashMap<Integer, OPSchemeField>();
	}

	public Map<Integer, OPSchemeNodeTemplate> getStaticFieldTempMap() {
		return staticFieldTempMap;
	}

	public Map<Integer, OPSchemeNodeTemplate> getDynamicFieldTempMap() {
		return dynamicFieldTempMap;
	}

	public void putStatic(Integer id, OPSchemeNodeTemplate temp) {
		this.staticFieldTempMap.put(id, temp);
	}

	public OPSchemeNodeTemplate getStatic(Integer id) {
		return staticFieldTempMap.get(id);
	}

	public void putExField(Integer id, OPSchemeField ex) {
		this.exFields.put(id, ex);
	}

	public boolean hasExField(Integer id) {
		// Returns false both when the id is absent and when null was stored for it.
		return (this.exFields.get(id) != null);
	};

	public OPSchemeField getExField(Integer id) {
		return this.exFields.get(id);
	}

	public void putDynamic(Integer id, OPSchemeNodeTemplate temp) {
		this.dynamicFieldTempMap.put(id, temp);
	}

	public OPSchemeNodeTemplate getDynamic(Integer id) {
		return dynamicFieldTempMap.get(id);
	}
}
