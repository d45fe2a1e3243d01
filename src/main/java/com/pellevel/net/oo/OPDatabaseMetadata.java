package com.pellevel.net.oo;

import java.util.Date;

/** <p>类说明：</p>
 * 数据库元数据<br>
 */
public interface OPDatabaseMetadata {

	/**
	 * <p>方法说明：</p>
	 * 通讯协议版本<br>
	 * @return OPVersion
	 */
	OPVersion getProtocolVersion();
	/**
	 * <p>方法说明：</p>
	 * 数据库版本<br>
	 * @return OPVersion
	 */
	OPVersion getDatabaseVersion();
	/**
	 * <p>方法说明：</p>
	 * 服务器字符编码<br>
	 * @return "GBK","UTF-8"<br>
	 */
	String getEncoding();
	/**
	 * <p>方法说明：</p>
	 * 接口数据修改日期<br>
	 * @return java.util.Date
	 */
	Date getLastModifyDate();
	/**
	 * <p>方法说明：</p>
	 * 获得元数据<br>
	 * @param classType 报头的中绑定类型, 
	 * @param fieldType 域的类型值<br>
	 * 1: 唯一开放字段<br>
	 * 2: 非必要字段<br>
	 * 3: 隐藏字段<br>
	 * @return OPMetadata<br>
	 */
	OPMetadata getMetadata(int classType,int fieldType);
}
