/*
 * Exposes one scheme field through the OPField interface, mostly by delegating to the template.
 * setTemplate also parses the field's value range into lookup tables of id and value pairs. The
 * getPreparedID, getPreparedValue, getPreparedIDs and getPreparedValues methods translate through
 * those tables and return null when the field has no value range.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPField;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.scheme.OPSchemeField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OPFieldImpl
	implements OPField
{
	/**
	 * These three collections are built only when the value range is non-empty; a null idValues
	 * marks a field without one.
	 */
	private Map<Integer,IDValueImpl> mapID2IDValued;
	private Map<String,IDValueImpl> mapValue2IDValued;
	private List<IDValueImpl> idValues;
	
	OPSchemeField template;
	
	/**
	 * Both "bytes" and "binary" map to 10; in the reverse map the later put wins, so 10 prints as
	 * "binary".
	 */
	static final Map<String,Integer> MAP_RT2ID = new HashMap<String,Integer>();
	static final Map<Integer,String> MAP_ID2RT = new HashMap<Integer,String>();
	static
	{
		MAP_RT2ID.put("bytes", 10);
		MAP_RT2ID.put("byte", 1);
		MAP_RT2ID.put("char", 5);
		MAP_RT2ID.put("float", 4);
		MAP_RT2ID.put("int", 3);
		MAP_RT2ID.put("short", 2);
		MAP_RT2ID.put("time", 9);
		MAP_RT2ID.put("binary", 10);
		
		MAP_ID2RT.put(10,"bytes");
		MAP_ID2RT.put(1,"byte");
		MAP_ID2RT.put(5,"char");
		MAP_ID2RT.put(4,"float");
		MAP_ID2RT.put(3,"int");
		MAP_ID2RT.put(2,"short");
		MAP_ID2RT.put(9,"time");
		MAP_ID2RT.put(10,"binary");
	}
	
	public OPSchemeField getTemplate() {
		return this.template;
	}
	public void setTemplate(OPSchemeField template)
	{
		this.template = template;
		String valueRange = template.getValueRange();
		// A null or empty range returns early and leaves the lookup collections as they were.
		if(valueRange == null || valueRange.equals(""))
		{
			return;
		}
		this.mapID2IDValued = new HashMap<Integer,IDValueImpl>();
		this.mapValue2IDValued = new HashMap<String,IDValueImpl>();
		this.idValues = new Vector<IDValueImpl>();
		
		// value range has the form "id=value,id=value,..."
		String[] entries = valueRange.split("\\,");
		for(String entry:entries)
		{
			// Each entry must contain '=' and a decimal key, or substring or Integer.valueOf
			// throws; "1=Open,0=Closed" yields ids 1 and 0.
			int equalIndex = entry.indexOf('=');
			String keyStr = entry.substring(0,equalIndex);
			Integer key = Integer.valueOf(keyStr);
			String value = entry.substring(equalIndex + 1);
			
			IDValueImpl idValued = new IDValueImpl();
			idValued.setId(key);
			idValued.setValue(value);
			
			// A repeated id or value replaces the earlier entry in its map, while the list keeps
			// every entry in range order.
			this.mapID2IDValued.put(key, idValued);
			this.mapValue2IDValued.put(value, idValued);
			this.idValues.add(idValued);
		}
	}
	
	@Override
	public String getName() {
		return this.template.getName();
	}

	@Override
	public String getDesc() {
		return this.template.getDesc();
	}

	@Override
	public int getStyle() {
		return this.template.getStyle();
	}

	@Override
	public Integer getValueType() {
		return this.template.getValueType();
	}

	@Override
	public int getOffset() {
		return this.template.getOffset();
	}

	@Override
	public int getLength() {
		return this.template.getLength();
	}

	@Override
	public boolean isUnique() {
		return this.template.isUnique();
	}

	@Override
	public boolean isAccess() {
		return this.template.isAccess();
	}

	@Override
	public String getDefaultValue() {
		return this.template.getDefaultValue();
	}

	@Override
	public String getValueRange() {
		return this.template.getValueRange();
	}

	@Override
	public boolean isStatic() {
		return this.getStyle() == OPMetadata.STYLE_STATIC;
	}

	@Override
	public String toString() {
		// Renders the field as an XML-like element, with the type shown by name through MAP_ID2RT.
		return "<Field name=\"" + this.getName() 
				+ "\" desc=\"" + this.getDesc() 
				+ "\" style=\"" + this.getStyle() 
				+ "\" type=\"" + MAP_ID2RT.get(this.getValueType()) 
				+ "\" offset=\"" + this.getOffset() 
				+ "\" length=\"" + this.getLength() 
				+ "\" unique=\"" + this.isUnique() 
				+ "\" access=\"" + this.isAccess() 
				+ "\" defaultValue=\"" + this.getDefaultValue() 
				+ "\" valueRange=\"" + this.getValueRange()
				+ "\"/>"; 
	}
	
	@Override
	public Integer getPreparedID(String value)
	{
		if(this.idValues == null)
		{
			return null;
		}
		IDValueImpl idValue = this.mapValue2IDValued.get(value);
		return idValue == null ? null : idValue.getId();
	}
	
	@Override
	public String getPreparedValue(int id)
	{
		if(this.idValues == null)
		{
			return null;
		}
		IDValueImpl idValue = this.mapID2IDValued.get(id);
		return idValue == null ? null : idValue.getValue();
	}
	
	@Override
	public List<Integer> getPreparedIDs()
	{
		if(this.idValues == null)
		{
			return null;
		}
		// IDs come out in the order they appear in the value range string.
		List<Integer> result = new Vector<Integer>();
		for(IDValueImpl idValue:this.idValues)
		{
			int id = idValue.getId();
			result.add(id);
		}
		return result;
	}
	
	@Override
	public List<String> getPreparedValues()
	{
		if(this.idValues == null)
		{
			return null;
		}
		List<String> result = new Vector<String>();
		for(IDValueImpl idValue:this.idValues)
		{
			String value = idValue.getValue();
			result.add(value);
		}
		return result;
	}
	
	@Override
	public boolean isReadOnly() {
		// A field counts as read-only exactly when it is not accessible.
		return !this.isAccess();
	}
	
	public static class IDValueImpl
	{
		int id;
		String value;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return super.toString() + "[ID=" + this.id + "\t,Value=" + this.value + "]";
		}
		
	}
}
