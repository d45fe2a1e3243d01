package com.pellevel.net.oo;

import java.util.List;

/**
 * 一个点的一个字段，例如“AO01”的“AV”或者“DI02”的“UL”。
 * 在客户程序员或者用户的概念中，常常将“AO01.AV” 理解为字段，请大家注意区分区别。
 *
 */
public interface OPField
{
          
	/**    
	 *字节    
	 */ 
	int VALUE_TYPE_BYTE = 0x0001; 
	/**    
	 *短整数    
	 */ 
	int VALUE_TYPE_SHORT = 0x0002; 
	/**    
	 *整数	   
	 */  
	int VALUE_TYPE_INT = 0x0003; 
	/**    
	 *浮点数	  
	 */   
	int VALUE_TYPE_FLOAT = 0x0004; 
	/**    
	 *字符	    
	 */  
	int VALUE_TYPE_CHAR = 0x0005; 
	/**    
	 *时间 
	 */
	int VALUE_TYPE_TIME = 0x0009; 
	/**    
	 *二进制数据   
	 */  
	int VALUE_TYPE_BINARY = 0x000a;

	/** 域名 */
	public abstract String getName();

	/** 域描述 */
	public abstract String getDesc();

	/** 域的值类型。 */
	public abstract Integer getValueType();

	/** 缺省值，用字符串表示。 */
	public abstract String getDefaultValue();

	/** 是否唯一。 */
	public abstract boolean isUnique();

	/** 可读不可写 */
	public abstract boolean isReadOnly();

	/** 域长度 */
	public abstract int getLength();

	/** 预定义的取值范围的ID */
	public abstract List<Integer> getPreparedIDs();

	/** 预定义的取值范围的描述 */
    public abstract List<String> getPreparedValues();

    /** 根据预定义的取值范围的描述获得ID */
    public abstract Integer getPreparedID(String value);

    /** 根据预定义的取值范围的ID获得描述 */
    public abstract String getPreparedValue(int id);

	/** 加载方式，见OPMetadata.STYLE_STATIC、STYLE_DYNAMIC */
	public abstract int getStyle();

	/** 域在记录中的偏移 */
	public abstract int getOffset();

	/** 是否可访问 */
	public abstract boolean isAccess();

	/** 取值范围，用字符串表示 */
	public abstract String getValueRange();

	/** 是否静态域 */
	public abstract boolean isStatic();
}
