/*
 * Holds the shared constants of the OPEN PLANT client: date formats for printing times, paths of
 * the error-code and network config files, point record type codes with their paired IDs, request
 * command codes, URL codes, request flags, history query modes and statistic kinds. Every URL code
 * is a small ordinal moved into the top byte: each is built from an earlier code plus a step of n
 * << 24, so its position in the chain fixes its value. For example, URL_POINT_HISTORY is 0 + (1 <<
 * 24) + (1 << 24) = 33554432, which is ordinal 2. Most steps are 1, but URL_DB_CONFIG steps by 10,
 * URL_CHILD_ALARM by 2 and URL_OBJECT_ARCHIVE by 5. The ACL codes start again from
 * URL_CHILD_ALARM, so they take ordinals 44 to 46, while URL_OBJECT_ARCHIVE is 48.
 * RESPONSE_FLAG_ERROR is written as 0xffffffff, which as a Java int is -1.
 */
package com.pellevel.net;

import java.text.SimpleDateFormat;

/**
 * Every member is static, so the values are read through the class name and no instance state
 * exists.
 */
public class OPNetConst {

	/**
	 * Both formats are single static instances shared by every caller; this one prints down to
	 * whole seconds.
	 */
	public final static SimpleDateFormat DATAFORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Adds milliseconds after a dot; OPStatData.toString formats its millisecond times with this
	 * instance.
	 */
	public final static SimpleDateFormat DATAFORMAT_MS = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Final, unlike the network config path below, so the error-code location cannot change at run
	 * time.
	 */
	public final static String ERROR_CODE_XML_URL = "com/pellevel/net/resource/errorcode.xml";
	/**
	 * Left non-final, so this config location can be reassigned at run time.
	 */
	public static String NET_CONFIG_XML_URL = "config/net.xml";

	/** OPEN PLANT 协议常量 **/
	public final static byte RT_AX_TYPE = 0;
	/**
	 * Each record type code pairs with an ID 0x20 above it: AX 0 with 0x20, DX 1 with 0x21, and so
	 * on up to R8 4 with 0x24.
	 */
	public final static byte RT_AX_TYPE_ID = 0x20;
	public final static byte RT_DX_TYPE = 1;
	public final static byte RT_DX_TYPE_ID = 0x21;
	public final static byte RT_I2_TYPE = 2;
	public final static byte RT_I2_TYPE_ID = 0x22;
	public final static byte RT_I4_TYPE = 3;
	public final static byte RT_I4_TYPE_ID = 0x23;
	public final static byte RT_R8_TYPE = 4;
	public final static byte RT_R8_TYPE_ID = 0x24;
	public final static byte SYSTEM_TYPE_ID = 0x11;
	/**
	 * The start and end connect markers hold the same number.
	 */
	public static final int CONNECT_START = 270544960;
	public static final int CONNECT_END = 270544960;
	/******************************************
	 * CMD
	 ******************************************/
	public static final int REQUEST_CMD_SELECT = 110;
	/**
	 * Command codes go up by 10: SELECT 110, UPDATE 120, INSERT 130, DELETE 140 and MODIFY 150.
	 */
	public static final int REQUEST_CMD_UPDATE = 120;
	public static final int REQUEST_CMD_INSERT = 130;
	public static final int REQUEST_CMD_DELETE = 140;
	public static final int REQUEST_CMD_MODIFY = 150;

	/**
	 * 点ID实时数据
	 */
	public static final int URL_POINT_DYNAMIC = 0;
	/**
	 * 点ID静态数据
	 */
	public static final int URL_POINT_INFO = URL_POINT_DYNAMIC + (1 << 24);
	/**
	 * 点ID历史数据
	 */
	public static final int URL_POINT_HISTORY = URL_POINT_INFO + (1 << 24);
	/**
	 * 组名实时数据
	 */
	public static final int URL_GROUP_DYNAMIC = URL_POINT_HISTORY + (1 << 24);
	/**
	 * 组名静态数据-点名表
	 */
	public static final int URL_GROUP_PNTINFO = URL_GROUP_DYNAMIC + (1 << 24);
	/**
	 * 组名历史数据
	 */
	public static final int URL_GROUP_HISTORY = URL_GROUP_PNTINFO + (1 << 24);
	/**
	 * 组名静态数据-静态数据表
	 */
	public static final int URL_GROUP_INFO = URL_GROUP_HISTORY + (1 << 24);
	/**
	 * 获取节点数据
	 */
	public static final int URL_NODE_INFO = URL_GROUP_INFO + (1 << 24);
	/**
	 * 获取子节点数据
	 */
	public static final int URL_NODE_CHILD = URL_NODE_INFO + (1 << 24);
	/**
	 * 获取点名实时数据
	 */
	public static final int URL_UNIT_INFO = URL_NODE_CHILD + (1 << 24);
	/**
	 * 获取点名的静态数据
	 */
	public static final int URL_UNIT_CHILD = URL_UNIT_INFO + (1 << 24);
	/**
	 * 获取根节点的实时数据
	 */
	public static final int URL_ROOT_INFO = URL_UNIT_CHILD + (1 << 24);
	/**
	 * 获取根节点的子节点数据
	 */
	public static final int URL_ROOT_CHILD = URL_ROOT_INFO + (1 << 24);
	/**
	 * 历史归档文件
	 */
	public static final int URL_HISTORY_FILE = URL_ROOT_CHILD + (1 << 24);
	/**
	 * 目录服务
	 */
	public static final int URL_DIR_SERVICE = URL_HISTORY_FILE + (1 << 24);
	/**
	 * 文件服务
	 */
	public static final int URL_FILE_SERVICE = URL_DIR_SERVICE + (1 << 24);
	/**
	 * 获取用户配置信息
	 */
	public static final int URL_USER_INFO = URL_FILE_SERVICE + (1 << 24);
	/**
	 * 获取安全配置信息
	 */
	public static final int URL_SECURITY_INFO = URL_USER_INFO + (1 << 24);
	/**
	 * 获取实时数据库授权license信息
	 */
	public static final int URL_LICENSE_INFO = URL_SECURITY_INFO + (1 << 24);
	/**
	 * 获取实时数据库系统信息
	 */
	public static final int URL_SYSTEM_INFO = URL_LICENSE_INFO + (1 << 24);
	/**
	 * 获取实时数据库客户端信息
	 */
	public static final int URL_CLIENT_INFO = URL_SYSTEM_INFO + (1 << 24);
	/**
	 * 点ID实时数据
	 */
	public static final int URL_POINT_ID = URL_CLIENT_INFO + (1 << 24);
	/**
	 * 点ID历史数据
	 */
	public static final int URL_POINT_HISTORY2 = URL_POINT_ID + (1 << 24);
	/**
	 * 数据库配置
	 */
	public static final int URL_DB_CONFIG = URL_POINT_HISTORY2 + (10 << 24);

	/**
	 * 获取对象id
	 */
	public static final int URL_OBJECT_ID = URL_DB_CONFIG + (1 << 24);
	/**
	 * 获取对象静态数据
	 */
	public static final int URL_OBJECT_STATIC_INFO = URL_OBJECT_ID + (1 << 24);
	/**
	 * 获取对象动态数据
	 */
	public static final int URL_OBJECT_DYNAMIC = URL_OBJECT_STATIC_INFO + (1 << 24);
	/**
	 * 获取子点id
	 */
	public static final int URL_CHILD_ID = URL_OBJECT_DYNAMIC + (1 << 24);
	/**
	 * 获取子点静态数据
	 */
	public static final int URL_CHILDPOINT_STATIC_INFO = URL_CHILD_ID + (1 << 24);
	/**
	 * 获取子点动态数据
	 */
	public static final int URL_CHILDPOINT_DYNAMIC = URL_CHILDPOINT_STATIC_INFO + (1 << 24);
	/**
	 * 获取子点s静态数据
	 */
	public static final int URL_CHILDPOINT_STATIC_INFO_S = URL_CHILDPOINT_DYNAMIC + (1 << 24);
	/**
	 * 获取对象字段
	 */
	public static final int URL_OBJECT_FIELD = URL_CHILDPOINT_STATIC_INFO_S + (1 << 24);
	/**
	 * 获取对象历史数据
	 */
	public static final int URL_OBJECT_HISTORY = URL_OBJECT_FIELD + (1 << 24);
	/**
	 * 获取对象子点告警数据
	 */
	public static final int URL_CHILD_ALARM = URL_OBJECT_HISTORY + (2 << 24);
	/**
	 * 获取对象归档数据
	 */
	public static final int URL_OBJECT_ARCHIVE = URL_CHILD_ALARM + (5 << 24);
	/**
	 * 获取对象列（用户权限访问）
	 */
	public static final int URL_OPR_ACL_USER = URL_CHILD_ALARM + (1 << 24);
	/**
	 * 获取对象列（组权限访问）
	 */
	public static final int URL_OPR_ACL_GROUP = URL_OPR_ACL_USER + (1 << 24);
	/**
	 * 获取对象列（访问权限）
	 */
	public static final int URL_OPR_ACL_ACCESS = URL_OPR_ACL_GROUP + (1 << 24);

	/***************************************
	 * URL FLAG
	 ****************************************/
	/**
	 * OPEN PLANT：点ID请求标识 0
	 */
	public static final int REQUEST_FLAG_ID = 0x00;
	/**
	 * OPEN PLANT：点名请求标识 1
	 */
	public static final int REQUEST_FLAG_NAME = 0x01;
	/**
	 * OPEN PLANT：点名带时间戳请求标识 16
	 */
	public static final int REQUEST_FLAG_NAME_WITH_TIME = 0x10;
	/**
	 * OPEN PLANT：返回标识error -1
	 */
	public static final int RESPONSE_FLAG_ERROR = 0xffffffff;

	/**
	 * 历史数据
	 */
	public static final int HISTORY_DATA_SAMPLE = 0;
	/**
	 * 分段统计数据
	 */
	public static final int HISTORY_DATA_SPAN = 1;
	/**
	 * PLOT数据
	 */
	public static final int HISTORY_DATA_PLOT = 2;

	/**
	 * 统计功能 累计流量
	 */
	public static final int STAT_DATA_FLOW = 8;
	/**
	 * 最大值
	 */
	public static final int STAT_DATA_MAX = 9;
	/**
	 * 最小值
	 */
	public static final int STAT_DATA_MIN = 10;
	/**
	 * 算术平均值
	 */
	public static final int STAT_DATA_AVG = 11;
	/**
	 * 时间加权平均值
	 */
	public static final int STAT_DATA_CAVG = 12;
	/**
	 * 方差
	 */
	public static final int STAT_DATA_VARIANCE = 13;
	/**
	 * 统计功能 分段统计汇总
	 */
	public static final int STAT_DATA_SUMSTAT = 15;

	/**
	 * Prints CONNECT_START to standard output; the arguments are ignored.
	 */
	public static void main(final String[] args) {
		System.out.println(OPNetConst.CONNECT_START);
	}

}
