/*
 * Exposes a scheme node template as record metadata. Field lookups wrap the template's field
 * definitions in fresh OPFieldImpl objects, and ID, name and total length come straight from the
 * template. The template must be set before any other method is called, since all of them read it.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPField;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OPMetadataImpl implements OPMetadata {
	OPSchemeNodeTemplate template;

	@Override
	public OPField getField(String name) {
		// Returns null for an unknown name, and each call builds a new wrapper, so two calls never
		// return the same object.
		OPSchemeField schemeField = this.template.get(name);
		if (schemeField != null) {
			OPFieldImpl field = new OPFieldImpl();
			field.setTemplate(schemeField);
			return field;
		}

		return null;
	}

	@Override
	public List<OPField> getFields() {
		Map<String, OPSchemeField> mapName2Temp = this.template.getFieldMap();
		List<OPField> result = new Vector<OPField>();
		for (String key : mapName2Temp.keySet()) {
			OPFieldImpl field = new OPFieldImpl();
			field.setTemplate(mapName2Temp.get(key));
			result.add(field);
		}

		return result;
	}

	@Override
	public Integer getID() {
		return this.template.getId();
	}

	@Override
	public String getName() {
		return this.template.getName();
	}

	@Override
	public int getTotalLength() {
		return this.template.getTotalLength();
	}

	public String toString() {
		// Renders an XML-like block with one tab-indented line per field, in the field map's
		// iteration order.
		String result = "<RecordType type=\"" + getID() + "\" name=\"" + getName() + "\">\n";
		for (OPField field : getFields()) {
			result += "\t" + field + "\n";
		}
		result += "</RecordType>\n";

		return result;
	}

	@Override
	public String getCharSet() {
		return "GB2312";
	}
	
	
	public OPSchemeNodeTemplate getTemplate() {
		return template;
	}

	
	public void setTemplate(OPSchemeNodeTemplate template) {
		this.template = template;
	}

	
	
}
