package com.pellevel.net.oo;

import java.util.Date;

/** <p>类说明：</p>
 * 数据点，可以对数据点进历史查询<br>
 */
public interface DBPoint extends OPObject {
	/** 没有告警*/
	public static final  int ALARM_AX_NONE=0;
	/** 下限告警*/
	public static final int ALARM_AX_L=1;
	/** 上限告警*/
	public static final int ALARM_AX_H=2;
	/** 上下上限告警*/
	public static final int ALARM_AX_H_L=3;

	/** 下限告警*/
	public static final int ALARM_AX_L2=4;
	/** 下限告警，下限单值*/
	public static final int ALARM_AX_L2_L=5;
	/** 下限告警，上限单值*/
	public static final int ALARM_AX_L2_H=6;
	/** 下限告警，上下限双值*/
	public static final int ALARM_AX_L2_H_L=7;

	/** 上限告警*/
	public static final int ALARM_AX_H2=8;
	/** 上限告警，下限单值*/
	public static final int ALARM_AX_H2_L=9;
	/** 上限告警，上限单值*/
	public static final int ALARM_AX_H2_H=10;
	/** 上限告警，上下限双值*/
	public static final int ALARM_AX_H2_H_L=11;

	/** 高低上下限告警*/
	public static final int ALARM_AX_H2_L2=12;
	/** 高低上下限告警，  下限单值*/
	public static final int ALARM_AX_H2_L2_L=13;
	/** 高低上下限告警，  上限单值*/
	public static final int ALARM_AX_H2_L2_H=14;
	/** 高低上下限告警，  上下限双值*/
	public static final int ALARM_AX_H2_L2_H_L=15;


	/**没有告警*/
	public static final int ALARM_DX_NONE=0;
	/**数据点变为0时告警*/
	public static final int ALARM_DX_TO_0=1;
	/**数据点变为1时告警*/
	public static final int ALARM_DX_TO_1=2;
	/**所有变位都告警*/
	public static final int ALARM_DX_ANY=3;
	
	/** AX字段的类型 */
	public static final int RECORD_TYPE_AX=0;
	/** DX字段的类型 */
	public static final int RECORD_TYPE_DX=1;
	/** I2字段的类型 */
	public static final int RECORD_TYPE_I2=2;
	/** I4字段的类型 */
	public static final int RECORD_TYPE_I4=3;
	/** R8字段的类型 */
	public static final int RECORD_TYPE_R8=4;
	/** AX字段的类型名 */
	public static final String RECORD_TYPE_CODE_AX="AX";
	/** DX字段的类型名 */
	public static final String RECORD_TYPE_CODE_DX="DX";
	/** I2字段的类型名 */
	public static final String RECORD_TYPE_CODE_I2="I2";
	/** I4字段的类型名 */
	public static final String RECORD_TYPE_CODE_I4="I4";
	/** R8字段的类型名 */
	public static final String RECORD_TYPE_CODE_R8="R8";
	
	/** 不适用档案 */
	public static final int ARCHIVE_NO=0;
	/** 使用档案 */
	public static final int ARCHIVE_YES=1;

	/** 描述点类型标识 */
	public static final int  POINT_TYPE_DES = 0;
	/** 计算点类型标识 */
	public static final int POINT_TYPE_CALC = 1;
	
	/** 相对死区 */
	public static final int DEAD_BAND_PCT=0;
	/** 绝对死区 */
	public static final int DEAD_BAND_ENG=1;
	
	/** 字段死区的类型标识 */
	public static final int COMPRESS_TYPE_DEADBAND=0;
	/** 字段线性的类型标识 */
	public static final int COMPRESS_TYPE_LINER=1;
	/** 字段无压缩的类型标识 */
	public static final int COMPRESS_TYPE_NONES=2;
	
	/** 红色报警 */
	public static final int ALARM_LEVEL_RED=0;
	/** 黄色报警 */
	public static final int ALARM_LEVEL_YELLOW=1;
	/** 白色报警 */
	public static final int ALARM_LEVEL_WHITE=2;
	/** 绿色报警 */
	public static final int ALARM_LEVEL_GREEN=3;
	
	/** 变化时间属性 */
	public static final String  FIELD_CT="CT";
	/** 数据采集代码 */
	public static final String  FIELD_LC=DBNode.FIELD_LC;	
	/** 数据应用标志字 */
	public static final String  FIELD_KR="KR";
	/** 别名 */
	public static final String  FIELD_AN="AN";	
	/** 扫描周期 */
	public static final String  FIELD_FQ="FQ";	
	/** 工程单位 */
	public static final String  FIELD_EU="EU";	
	/** 点描述 */
	public static final String  FIELD_ND=OPCollector.FIELD_ND;					
	/** 数据点记录类型 */
	public static final String  FIELD_RT    ="RT";		
	/** 字段压缩的类型 */
	public static final String  FIELD_PT    ="PT";	
	/** 默认辅助计算参数 */
	public static final String  FIELD_AP    ="AP";	
	/** 当前计算参数 */
	public static final String  FIELD_AR    ="AR";	
	/**  [安全类型 不确定] */
	public static final String  FIELD_FL    ="FL";	
	/** 测试描述串-On*/
	public static final String  FIELD_ST    ="ST";	
	/** 测试描述串-Off */
	public static final String  FIELD_RS    ="RS";	
	/** 数据格式代码&nbsp; */
	public static final String  FIELD_FM    ="FM";
	/** 数据来源标志 */
	public static final String  FIELD_IV    ="IV";
	/** 工程单位表达式 */
	public static final String  FIELD_KT    ="KT";
	public static final String  FIELD_EX    ="EX";
	/** 告警抑制条件表达式 */
	public static final String  FIELD_TV    ="TV";
	/** 输入转换表达式 */
	public static final String  FIELD_BV    ="BV";
	/** 上上限值 */
	public static final String  FIELD_HL    ="HL";
	/** 下下限值 */
	public static final String  FIELD_LL    ="LL";
	/** 上限值报警 */
	public static final String  FIELD_ZH    ="ZH";
	/** 下限值报警 */
	public static final String  FIELD_ZL    ="ZL";
	/** 死区值 */
	public static final String  FIELD_DB    ="DB";
	/** 中心点描述（显示用） */
	public static final String  FIELD_DT    ="DT";
	/** 控制点标志&nbsp; */
	public static final String  FIELD_KZ    ="KZ";
	/**  输出转换表达式 */
	public static final String  FIELD_CP    ="CP";
	public static final String  FIELD_BP    ="BP";
	/** 硬件点参数 */
	public static final String  FIELD_HW    ="HW";
	public static final String  FIELD_SG    ="SG";	
	
	/** get点时使用,PN，返回点name  */
	public static final String  FIELDV_PN_GLOBAL="PN_GLOBAL";
	/** get点时使用,ND，返回新描述串  */
	public static final String  FIELDV_ND_ED="ND_ED";		
	/**  查询点时，其值等于数据点状态扫描信息*/
	public static final String  FIELDV_SCAN="DATA.STATUS.SCAN";
	/**  查询点时，其值等于数据点状态质量信息信息的公共前辍,如, 查询DATA.STATUS.QUAL_LEN则返回状态字中的数据长度*/
	public static final String  FIELDV_QUALITY="DATA.STATUS.QUAL_";
	/**  查询点时，其值等于数据点状态发送告警确认信息，DCS没有发送位置*/
	public static final String  FIELDV_ALMACK="DATA.STATUS.ALMACK";
	/**  查询点时，其值等于数据点状态告警确认信息的公共前辍,如, 查询ALMCHK_TYPE则返回告警状态的确认类型*/
	public static final String  FIELDV_ALMCHK="DATA.STATUS.ALMCHK";
	/**  查询点时，等同于查询DATA.AS，如果最后一位为1，返回true,否则为false*/
	public static final String  FIELDV_ALARM="DATA.STATUS.ALARM";
	/** 获全部的实时数据 */
	public static final String  FIELDV_AV="DATA.AV";
	/** 获全部的实时状态 */	
	public static final String  FIELDV_AS="DATA.AS";
	/** 获全部的实时时间 */
	public static final String  FIELDV_TM="DATA.TM";	
	/** 获得实时数据、状态和时间 */
	public static final String  FIELDV_AV_N="DATA.AV_N";
	/** 3个字命令，获取状态12-27的信息,二进制显示 */
	public static final String  FIELDV_AS_BIN="DATA.AS_BIN";
	/** 3个字命令，获取状态12-27的信息,十六进制显示 */
	public static final String  FIELDV_AS_HEX="DATA.AS_HEX";

	/**
	 * Interface field, so it is implicitly public static final like the others. The spelling
	 * MINMUM_ID is the name callers use.
	 */
	int MINMUM_ID = 1025;
	/**
	 * <p>方法说明：</p>
	 * 获得数据点的别名<br>
	 * 字段FIELD_AN,注意数据库中是否支持该字段，如果不支持该字段，则该方法失效<br>
	 * @return
	 */
	String getAliasName();
	/**
	 * <p>方法说明：</p>
	 * 设置数据点的别名<br>
	 * @param an
	 */
	void setAliasName(String an);
	/**
	 * <p>方法说明：</p>
	 * 获得数据点报警级别<br>
	 * 字段AL,注意数据库中是否支持该字段，如果不支持该字段，则该方法失效<br>
	 * @return
	 */
	Integer getAlarmLevel();
	/**
	 * <p>方法说明：</p>
	 * 注意数据库中是否支持该字段，如果不支持该字段，则该方法失效<br>
	 * 设置报警信息，即字段AL<br>
	 * @param al
	 */
	void setAlarmLevel(int al);
	/**
	 * <p>方法说明：</p>
	 * 数据点是否有档案<br>
	 * @return
	 */
	Boolean isArchive();
	/**
	 * <p>方法说明：</p>
	 * 修改数据点档案属性<br>
	 * true,则数据点使用档案<br>
	 * false，数据点不适用档案<br>
	 * @param isArchive
	 */
	void setArchive(boolean isArchive);
	/**
	 * <p>方法说明：</p>
	 * 获取档案属性<br>
	 * 数据点档案, Yes,No<br>
	 * @return
	 */
	String getArchiveText();
	/**
	 * <p>方法说明：</p>
	 * 获取小区号<br>
	 * @return
	 */
	Integer getChannel();
	/**
	 * <p>方法说明：</p>
	 * 设置小区号<br>
	 * @param channel
	 */
	void setChannel(int channel);
	/**
	 * <p>方法说明：</p>
	 * 获取底值<br>
	 * @return
	 */
	Double getBottomValue();
	/**
	 * <p>方法说明：</p>
	 * 设置底值<br>
	 * @param bottomValue
	 */
	void setBottomValue(double bottomValue);
	/**
	 * <p>方法说明：</p>
	 * 获取HLink地址<br>
	 * @return
	 */
	Integer getController();
	/**
	 * <p>方法说明：</p>
	 * 设置HLink地址<br>
	 * @param controller
	 */
	void setController(int controller);
	/**
	 * <p>方法说明：</p>
	 * 获取变更时间<br>
	 * @return
	 */
	Date getChangeTime();
	/**
	 * <p>方法说明：</p>
	 * 获取死区值<br>
	 * @return
	 */
	Double getDeadband();
	/**
	 * <p>方法说明：</p>
	 * 设置死区<br>
	 * @param deadband
	 */
	void setDeadband(double deadband) ;
	/**
	 * <p>方法说明：</p>
	 * 获取死区类型<br>
	 * @return
	 */
	Integer getDeadbandType();
	/**
	 * <p>方法说明：</p>
	 * 设置死区类型<br>
	 * @param deadbandType
	 */
	void setDeadbandType(int deadbandType);
	/**
	 * <p>方法说明：</p>
	 * 获取死区类型描述<br>
	 * @return
	 */
	String getDeadbandTypeText();
	/**
	 * <p>方法说明：</p>
	 * 获取点描述<br>
	 * @return
	 */
	String getDescription();
	/**
	 * <p>方法说明：</p>
	 * 设置点描述<br>
	 * @param description
	 */
	void setDescription(String description);
	/**
	 * <p>方法说明：</p>
	 * 获取单位<br>
	 * @return
	 */
	String getEngineeringUnit();
	/**
	 * <p>方法说明：</p>
	 * 设置单位<br>
	 * @param engineeringUnit
	 */
	void setEngineeringUnit(String engineeringUnit);
	/**
	 * <p>方法说明：</p>
	 * 获取表达式<br>
	 * @return
	 */
	String getExpression();
	/**
	 * <p>方法说明：</p>
	 * 设置表达式<br>
	 * @param expression
	 */
	void setExpression(String expression);
	/**
	 * <p>方法说明：</p>
	 * 获取点标志<br>
	 * @return
	 */
	Integer getFlag();
	/**
	 * <p>方法说明：</p>
	 * 设置点标志<br>
	 * @param flag
	 */
	void setFlag(Integer flag);
	/**
	 * <p>方法说明：</p>
	 * 获取显示格式<br>
	 * 数据点的显示格式，数据越大，小数点位数越多<br>
	 * @return
	 */
	Integer getDisplayFormat();
	/**
	 * <p>方法说明：</p>
	 * 设置显示格式<br>
	 * 数据点的显示格式，数据越大，小数点位数越多<br>
	 * @param displayFormat
	 */
	void setDisplayFormat(int displayFormat);
	/**
	 * <p>方法说明：</p>
	 * 获取扫描频率<br>
	 * @return
	 */
	Integer getFrequence();
	/**
	 * <p>方法说明：</p>
	 * 设置扫描频率<br>
	 * @param frequence
	 */
	void setFrequence(int frequence);
	/**
	 * <p>方法说明：</p>
	 * 获取报警上限<br>
	 * @return
	 */
	Integer getHighLimit();
	/**
	 * <p>方法说明：</p>
	 * 设置报警上限<br>
	 * @param highLimit
	 */
	void setHighLimit(int highLimit);
	/**
	 * <p>方法说明：</p>
	 * 获取Unit地址<br>
	 * @return
	 */
	Integer getLocation();
	/**
	 * <p>方法说明：</p>
	 * 设置Unit地址<br>
	 * @param location
	 */
	void setLocation(int location);
	/**
	 * <p>方法说明：</p>
	 * 获取初始值，只对标准测试用<br>
	 * @return
	 */
	Double getInitialValue();
	/**
	 * <p>方法说明：</p>
	 * 设置初始值，只对标准测试用<br>
	 * @param initialValue
	 */
	void setInitialValue(double initialValue);
	/**
	 * <p>方法说明：</p>
	 * 获取定义类型数据<br>
	 * KE 0,脉冲量<br>
	 * KE 1,累计量<br>
	 * KE 2,状态量<br>
	 * KE 3,测量量<br>
	 * KE 7,TEM 输出量<br>
	 * KE 8,计算量<br>
	 * KE 9,事件量<br>
	 * @return
	 */
	String getCharacteristic();
	/**
	 * <p>方法说明：</p>
	 * 设置定义类型数据<br>
	 * KE 0,脉冲量<br>
	 * KE 1,累计量<br>
	 * KE 2,状态量<br>
	 * KE 3,测量量<br>
	 * KE 7,TEM 输出量<br>
	 * KE 8,计算量<br>
	 * KE 9,事件量<br>
	 * @param characteristic<br>
	 */
	void setCharacteristic(String characteristic);
	/**
	 * <p>方法说明：</p>
	 * 获取计算类型<br>
	 * @return
	 */
	Integer getCalcType();
	/**
	 * <p>方法说明：</p>
	 * 设置计算类型<br>
	 * @param calcType
	 */
	void setCalcType(int calcType);
	/**
	 * <p>方法说明：</p>
	 * 获取压缩类型<br>
	 * @return
	 * DBPoint.COMPRESS_TYPE_DEADBAND<br>
	 * DBPoint.COMPRESS_TYPE_LINER<br>
	 * NO COMPRESS<br>
	 */
	Integer getCompressType();
	/**
	 * <p>方法说明：</p>
	 * 设置压缩类型<br>
	 * @param compressType 
	 * DBPoint.COMPRESS_TYPE_DEADBAND<br>
	 * DBPoint.COMPRESS_TYPE_LINER<br>
	 * NO COMPRESS<br>
	 */
	void setCompressType(int compressType);
	/**
	 * <p>方法说明：</p>
	 * 获取压缩类型描述<br>
	 * 'DEADBAND','LINER','NO COMPRESS'<br>
	 * @return
	 */
	String getCompressTypeText();
	/**
	 * <p>方法说明：</p>
	 * 获取数据的报警定义类型 <br>
	 * @return
	 */
	Integer getAlarmType();
	/**
	 * <p>方法说明：</p>
	 * 设置数据的报警定义类型 <br>
	 * @param alarmType
	 */
	void setAlarmType(int alarmType);
	/**
	 * <p>方法说明：</p>
	 * 获取报警下限<br>
	 * @return
	 */
	Integer getLowLimit();
	/**
	 * <p>方法说明：</p>
	 * 设置报警下限<br>
	 * @param lowLimit
	 */
	void setLowLimit(int lowLimit);
	/**
	 * <p>方法说明：</p>
	 * 获取数据来源<br>
	 * @return
	 */
	Integer getPointSource();
	/**
	 * <p>方法说明：</p>
	 * 设置数据来源<br>
	 * @param poinSource CollectDB.POINT_SOURCE_CODE_DCS<br>
	 * CollectDB.POINT_SOURCE_CODE_MAC<br>
	 * CollectDB.POINT_SOURCE_CODE_NONE<br>
	 * CollectDB.POINT_SOURCE_CODE_PS<br>
	 * CollectDB.POINT_SOURCE_CODE_PUB<br>
	 */
	void setPointSource(int poinSource);
	/**
	 * <p>方法说明：</p>
	 * 获取数据来源描述<br>
	 * @return
	 */
	String getPointSourceText();
	/**
	 * <p>方法说明：</p>
	 * 获取测试描述串-Off<br>
	 * @return
	 */
	String getResetDescription();
	/**
	 * <p>方法说明：</p>
	 * 设置测试描述串-Off<br>
	 * @param resetDescription
	 */
	void setResetDescription(String resetDescription);
	/**
	 * <p>方法说明：</p>
	 * 获取记录类型<br>
	 * 构造函数用到的参数类型，包含<br>
	 * DBPoint.RECORD_TYPE_AX<br>
	 * DBPoint.RECORD_TYPE_DX<br>
	 * DBPoint.RECORD_TYPE_I2<br>
	 * DBPoint.RECORD_TYPE_I4<br>
	 * DBPoint.RECORD_TYPE_R8<br>
	 * @return
	 */
	Integer getRecordType();
	/**
	 * <p>方法说明：</p>
	 * 获取记录类型描述<br>
	 * 包含<br>
	 * DBPoint.RECORD_TYPE_CODE_AX<br>
	 * DBPoint.RECORD_TYPE_CODE_DX<br>
	 * DBPoint.RECORD_TYPE_CODE_I2<br>
	 * DBPoint.RECORD_TYPE_CODE_I4<br>
	 * DBPoint.RECORD_TYPE_CODE_R8<br>
	 * @return
	 */
	String getRecordTypeText();
	/**
	 * <p>方法说明：</p>
	 * 获取测试描述串-On<br>
	 * @return
	 */
	String getSetDescription();
	/**
	 * <p>方法说明：</p>
	 * 设置测试描述串-On<br>
	 * @param setDescription
	 */
	void setSetDescription(String setDescription);
	/**
	 * <p>方法说明：</p>
	 * 获取顶值<br>
	 * 数字量取值数值<br>
	 * @return
	 */
	Double getTopValue();
	/**
	 * <p>方法说明：</p>
	 * 设置顶值<br>
	 * 数字量取值数值<br>
	 * @param topValue
	 */
	void setTopValue(double topValue);
	/**
	 * <p>方法说明：</p>
	 * 获取上上限报警<br>
	 * @return
	 */
	Integer getHighHighLimit();
	/**
	 * <p>方法说明：</p>
	 * 设置上上限报警<br>
	 * @param highHighLimit
	 */
	void setHighHighLimit(int highHighLimit);
	/**
	 * <p>方法说明：</p>
	 * 获取下下限报警<br>
	 * @return
	 */
	Integer getLowLowLimit();
	/**
	 * <p>方法说明：</p>
	 * 设置下下限报警<br>
	 * @param lowLowLimit
	 */
	void setLowLowLimit(int lowLowLimit);
	/**
	 * <p>方法说明：</p>
	 * 获得数据点状态<br>
	 * @return
	 */
	OPStatus getStatus();
	/**
	 * <p>方法说明：</p>
	 * 获得当前数据点的值<br>
	 * DI、DO、DX的值为0,1<br>
	 * AI、AO、AX为数字量<br>
	 * @return
	 */
	Double getValue();
	/**
	 * <p>方法说明：</p>
	 * 获得当前数据点的时间<br>
	 * @return
	 */
	Date getTime();
	/**
	 * <p>方法说明：</p>
	 * 判断数据点是否在安全点内<br>
	 * 如果当前用户是管理员角色，默认有所有权限<br>
	 * 如果当前用户是操作员角色，默认只能读取权限<br>
	 * 如果返回为Null,则表示数据模型还没有设置该属性<br>
	 * @param groupID
	 * @return
	 */
	Boolean isInSecurityGroup(int groupID);
	/**
	 * <p>方法说明：</p>
	 * 设置当前数据点是否在需要验证的安全组中<br>
	 * 当增加安全组后，默认管理员用户有了该安全组的所有权益<br>
	 * 当增加安全组后，普通用户有了该安全组的只能读取权限<br>
	 * 如果没有授权，或者授权描述，还有赋权，因为安全体系过于复杂，目前Control Studio开发，使用的是四级安全模型：
	 * (1)全局只读用户
	 * (2)管理工区只读用户
	 * (3)管理工区操作用户
	 * (4)管理员用户
	 * @param groupID
	 * @param inGroup
	 */
	void setInSecurityGroup(int groupID,boolean inGroup);
	/**
	 * <p>方法说明：</p>
	 * 返回点库节点<br>
	 * @return
	 */
	DBNode getParent();
	/**
	 * <p>方法说明：</p>
	 * 返回点库节点ID<br>
	 * @return
	 */
	Integer getParentID();
	/**
	 * <p>方法说明：</p>
	 * 获取组合名称，标识数据点唯一性<br>
	 * 组合时候，数据库名和点库节点名称用点"."隔开<br>
	 * @return
	 */
	String getGlobalName();
}
