package com.pellevel.net.oo.im;

import com.pellevel.net.OPStaticInfo;
import com.pellevel.net.oo.DBNode;
import com.pellevel.net.oo.DBPoint;
import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPData;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.oo.OPStatus;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * A data point. ND holds the parent node ID. The calculation expression is kept in ex, outside the
 * field bytes.
 */
public class DBPointImpl extends OPObjectImpl implements DBPoint {
	
	/**
	 * Held only in memory. fromBlock fills it from the block's calculation expression.
	 */
	String ex = "";
	
	/**
	 * 返回 AP属性的值
	 * 报警级别
	 * @return Integer 报警级别
	 */
	public Integer getAlarmLevel() {
		return getValueInt("AP");
	}
	
	/**
	 * 返回 LC属性的值
	 * 是否将该点作报警处理标志(0:不处理; 1:处理)
	 * @return Integer 是否将该点作报警处理标志
	 */
	public Integer getAlarmType() {
		return getValueInt("LC");
	}
	
	/**
	 * 返回 AN属性的值
	 * @return String 数据点别名
	 */
	public String getAliasName() {
		return getValueString("AN");
	}
	
	/**
	 * 返回 BV属性的值（工程量程的下标）
	 * @return BV属性的值
	 */
	public Double getBottomValue() {
		return getValueDouble("BV");
	}

	/**
	 * 返回 CT属性的值
	 * @return Date CT属性的值
	 */
	public Date getChangeTime() {
		return getValueDate("CT");
	}
	
	/**
	 * 返回 BP属性的值（I/O通道号）
	 * @return Integer
	 */
	public Integer getChannel() {
		return getValueInt("BP");
	}

	/**
	 * 返回 KR属性的值（点特征）
	 * @return String
	 */
	public String getCharacteristic() {
		return getValueString("KR");
	}
	
	/**
	 * 返回 KZ属性的值（压缩类型）
	 * @return Integer KZ属性的值
	 */
	public Integer getCompressType() {
		return getValueInt("KZ");
	}
	
	/**
	 * 返回 CP属性的值（I/O控制器号）
	 * @return Integer CP属性的值
	 */
	public Integer getController() {
		return getValueInt("CP");
	}
	
	/**
	 * 返回 DB属性的值（死区宽度）
	 * @return Double DB属性的值
	 */
	public Double getDeadband() {
		return getValueDouble("DB");
	};
	
	/**
	 * 返回 DT属性的值（死区类型）
	 * @return Integer DT属性的值
	 */
	public Integer getDeadbandType() {
		return getValueInt("DT");
	}
	
	/**
	 * 获取DeadbandType字段的解析值
	 * @return String
	 */
	public String getDeadbandTypeText() {
		int id = getDeadbandType();
		// The stored DT number is used as the key into the field's prepared texts.
		return getMetadata().getField("DT").getPreparedValue(id);
	}
	
	/**
	 * 返回 FM属性的值（显示格式）
	 * @return Integer FM属性的值
	 */
	public Integer getDisplayFormat() {
		return getValueInt("FM");
	}

	/**
	 * 返回 EU属性的值（工程单位）
	 * @return String EU属性的值
	 */
	public String getEngineeringUnit() {
		return getValueString("EU");
	}
	
	/**
	 * 返回 计算类数据点表达式
	 * @return String expression
	 */
	public String getExpression() {
		return ex;
	}
	
	/**
	 * 返回 标志位
	 * @return Integer
	 */
	public Integer getFlag() {
		return getValueInt("FL");
	}

	
	/**
	 * 返回 FQ属性的值（扫描频率）
	 * @return Integer FQ属性的值
	 */
	public Integer getFrequence() {
		return getValueInt("FQ");
	}
	
	/**
	 * 返回 ZH属性的值（高高报警限）
	 * @return Integer ZH属性的值
	 */
	public Integer getHighHighLimit() {
		return getValueInt("ZH");
	}
	
	/**
	 * 返回 HL属性的值（高报警限）
	 * @return Integer HL属性的值
	 */
	public Integer getHighLimit() {
		return getValueInt("HL");
	}

	/**
	 * 返回 IV属性的值
	 * @return Double IV属性的值
	 */
	public Double getInitialValue() {
		return getValueDouble("IV");
	}
	
	/**
	 * 返回 HW属性的值（位置计算）
	 * @return Integer HW属性的值
	 */
	public Integer getLocation() {
		return getValueInt("HW");
	}

	/**
	 * 返回 LL属性的值(低报警限)
	 * @return LL属性的值
	 */
	public Integer getLowLimit() {
		return getValueInt("LL");
	}
	
	/**
	 * 返回 ZL属性的值（低低报警限）
	 * @return Integer ZL属性的值
	 */
	public Integer getLowLowLimit() {
		return getValueInt("ZL");
	}

	/**
	 * 返回 RT属性的值（数据点记录类型）
	 * @return Integer
	 */
	public Integer getRecordType() {
		return getValueInt("RT");
	}
	
	/**
	 * 返回 RS属性的值（复位描述）
	 * @return String RS属性的值
	 */
	public String getResetDescription() {
		return getValueString("RS");
	}	
	
	/**
	 * 返回 ST属性的值（置位描述）
	 * @return String ST属性的值
	 */
	public String getSetDescription() {
		return getValueString("ST");
	}
	
	/**
	 * 返回 TV属性的值（工程量程的上标）
	 * @return Double TV属性的值（工程量程的上标）
	 */
	public Double getTopValue() {
		return getValueDouble("TV");
	}
	
	/**
	 * 返回 数据来源
	 * @return Integer
	 */
	public Integer getPointSource() {
		return getValueInt("PT");
	}
	
	public Boolean isArchive() {
		// Only an AR value of exactly 1 counts as archived.
		return getValueInt("AR") == 1;
	}
	
	/**
	 * 设置 AP属性的值（报警级别）
	 * @param ap 报警级别
	 */
	public void setAlarmLevel(int ap) {
		putValue("AP", ap);
	}
	
	/**
	 * 设置LC属性的值（是否将该点作报警处理）
	 * @param lc LC属性的值
	 */
	public void setAlarmType(int lc) {
		putValue("LC", lc);
	}
	
	/**
	 * 设置AN属性的值（别名）
	 * @param an AN属性的值（别名）
	 */
	public void setAliasName(String an) {
		putValue("AN", an);
	}
	
	/**
	 * 设置AR属性的值（归档）
	 * @param ar AR属性的值（归档）
	 */
	public void setArchive(boolean ar) {
		Integer intAr = 0;
		if(ar) {
			intAr = 1;
		} else {
			intAr = 0;
		}
		// AR is always stored as 1 or 0.
		putValue("AR", intAr);
	}
	
	/**
	 * 设置BV属性的值（工程量程的下标）
	 * @param bv BV属性的值（工程量程的下标）
	 */
	public void setBottomValue(double bv) {
		putValue("BV", bv);
	}
	
	/**
	 * 设置KT属性的值（数据点计算类型）
	 * @param kt KT属性的值（数据点计算类型）
	 */
	public void setCalcType(int kt) {
		putValue("KT", kt);
	}
	
	/**
	 * 设置BP属性的值（I/O通道号）
	 * @param bp BP属性的值（I/O通道号）
	 */
	public void setChannel(int bp) {
		putValue("BP", bp);
	}
	
	/**
	 * 设置KR属性的值（点特征）
	 * @param kr KR属性的值（点特征）
	 */
	public void setCharacteristic(String kr) {
		putValue("KR", kr);
	}
	
	/**
	 * 设置KZ属性的值（压缩类型）
	 * @param kz KZ属性的值（压缩类型）
	 */
	public void setCompressType(int kz) {
		putValue("KZ", kz);
	}
	
	/**
	 * 设置CP属性的值（I/O控制器号）
	 * @param cp CP属性的值（I/O控制器号）
	 */
	public void setController(int cp) {
		putValue("CP", cp);
	}
	
	/**
	 * 设置DB属性的值（死区宽度）
	 * @param db DB属性的值（死区宽度）
	 */
	public void setDeadband(double db) {
		putValue("DB", db);
	}
	
	public void setDeadbandType(int dt) {
		putValue("DT", dt);
	}
	
	/**
	 * 设置FM属性的值（显示格式）
	 * @param fm FM属性的值（显示格式）
	 */
	public void setDisplayFormat(int fm) {
		putValue("FM", fm);
	}
	
	/**
	 * 设置EU属性的值（工程单位）
	 * @param eu EU属性的值（工程单位）
	 */
	public void setEngineeringUnit(String eu) {
		putValue("EU", eu);
	}
	
	public void setExpression(String ex) {
		this.ex = ex;
	}
	
	/**
	 * 设置标志位
	 * @param fl 标志位 
	 */
	public void setFlag(Integer fl) {
		putValue("FL", fl);
	}
	
	
	/**
	 * 设置FQ属性的值（扫描频率）
	 * @param fq FQ属性的值（扫描频率）
	 */
	public void setFrequence(int fq) {
		putValue("FQ", fq);
	}
	
	/**
	 * 设置ZH属性的值（高高报警限）
	 * @param zh ZH属性的值（高高报警限）
	 */
	public void setHighHighLimit(int zh) {
		putValue("ZH", zh);
	}
	
	/**
	 * 设置HL属性的值（高报警限）
	 * @param hl HL属性的值（高报警限）
	 */
	public void setHighLimit(int hl) {
		putValue("HL", hl);
	}
	
	/**
	 * 设置IV属性的值（初始值）
	 * @param iv IV属性的值（初始值）
	 */
	public void setInitialValue(double iv) {
		 putValue("IV", iv);
	}
	
	/**
	 * 设置HW属性的值（位置计算）
	 * @param hw HW属性的值（位置计算）
	 */
	public void setLocation(int hw) {
		putValue("HW", hw);
	}
	
	/**
	 * 设置LL属性的值（低报警限）
	 * @param ll LL属性的值（低报警限）
	 */
	public void setLowLimit(int ll) {
		putValue("LL", ll);
	}
	
	/**
	 * 设置ZL属性的值（低低报警限）
	 * @param zl ZL属性的值（低低报警限）
	 */
	public void setLowLowLimit(int zl) {
		putValue("ZL", zl);
	}
	
	
	/**
	 * 设置PT属性的值（数据源类型）
	 * @param pt PT属性的值（数据源类型）
	 */
	public void setPointSource(int pt) {
		putValue("PT", pt);
	}
	
	/**
	 * 设置RS属性的值（复位描述）
	 * @param rs RS属性的值（复位描述）
	 */
	public void setResetDescription(String rs) {
		putValue("RS", rs);
	}
	
	/**
	 * 设置ST属性的值（置位描述）
	 * @param st ST属性的值（置位描述）
	 */
	public void setSetDescription(String st) {
		putValue("ST", st);
	}
	
	/**
	 * 设置TV属性的值（工程量程的上标）
	 * @param tv TV属性的值（工程量程的上标）
	 */
	public void setTopValue(double tv) {
		putValue("TV", tv);
	}
	
	/** 
	 * 返回 KT属性的值
	 * 
	 * @return	Integer KT属性的值
	 */
	public Integer getCalcType() {
		return getValueInt("KT");	
	}
	
	public String getArchiveText() {
		/*
		 * 此处取的文本序号与存储值相反
		 */
		int id;
		// Archived (stored 1) reads text 0, and not archived (stored 0) reads text 1.
		if(isArchive()) {
			id = 0;
		} else {
			id = 1;
		}
		return getMetadata().getField("AR").getPreparedValue(id);
	}
	
	/**
	 * 获取压缩类型的文本
	 * @return String 压缩类型
	 */
	public String getCompressTypeText() {
		int id = getCompressType();
		return getMetadata().getField("KZ").getPreparedValue(id);
	}
	
	/**
	 * 获取数据源类型的文本
	 * @return String 数据源类型
	 */
	public String getPointSourceText() {
		int id = getPointSource();
		return getMetadata().getField("PT").getPreparedValue(id);
	}
	
	/**
	 * 获取数据点记录类型的文本
	 * @return String 数据点类型
	 */
	public String getRecordTypeText() {
		int id = getRecordType();
		return getMetadata().getField("RT").getPreparedValue(id);
	}

	public DBNode getParent() {
		int nd = getParentID();
		return server.getNode(nd);
	}
	
	public Integer getParentID() {
		return getValueInt("ND");
	}
	
	public String getGlobalName() {
		DBNode node = getParent();
		String parentGlobalName = node.getGlobalName();
		return parentGlobalName + '.' + getName();
	}
	
	/**
	 * Two points are equal when they have the same ID and the same global name, ignoring case.
	 * Working out the global name looks up the parent node and database through the server on each
	 * call.
	 */
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(this == obj) 
			return true;
		
		if(obj instanceof DBPoint) {
			DBPoint dbpoint = (DBPoint) obj;
			int thisID = getID();
			String thisPGN = getGlobalName();
			int oID = dbpoint.getID();
			String oPGN = dbpoint.getGlobalName();
			return thisID == oID && thisPGN.equalsIgnoreCase(oPGN);
		}
		return false;
	}
	
	public Boolean isInSecurityGroup(int groupID) {
		if(groupID < 0)
			return false;
		
		try {
			// SG is a bitmask with one bit per group, lowest bit first within each byte. Group 10
			// is byte 1, bit 2, mask 0x04. Negative groups are rejected above.
			int off = groupID / 8;
			int bit = groupID % 8;
			
			byte[] b = getValueBytes("SG");
			// A group past the end of the array throws an index error, which is caught and returns
			// false.
			int onoff = (b[off] & (1 << bit));
			return onoff > 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	public void setInSecurityGroup(int groupID, boolean isIn) {
		if(groupID < 0)
			return;
		
		try {
			int off = groupID / 8;
			int bit = groupID % 8;	
			
			byte[] b = getValueBytes("SG");
			if(isIn) {
				byte temp = (byte) (1 << bit);
				b[off] |= temp;
			} else {
				byte temp = (byte) (1 << bit);
				// XOR with all ones flips the mask, so bit 2 becomes 0xFB and only that bit is
				// cleared.
				temp ^= 0xFFFFFFFF;
				b[off] &= temp;
			}
			// The changed array is written back. If the group is out of range, the error is
			// printed and nothing is stored.
			putValue("SG", b);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 取当前点的状态
	 * @return OPStatus
	 */
	public OPStatus getStatus() {
		// Status, time and value come from the current data. Each returns null when there is none.
		OPData data = getData();
		if(data == null)
			return null;
		return data.getStatus();
	}
	
	/**
	 * 取当前点的更新时间
	 * @return java.util.Date
	 */
	public Date getTime() {
		OPData data = getData();
		if(data == null)
			return null;
		return data.getDateTime();
	}
	
	/**
	 * 取当前点的值
	 * @return Double
	 */
	public Double getValue() {
		OPData data = getData();
		if(data == null)
			return null;
		return data.getValue();
	}
	
	/**
	 * point implement for use of OPBlock
	 * @param block OPBlock
	 * @return DBPointImpl
	 */
	public static DBPointImpl fromBlock(OPBlock block, OPServerImpl serverImpl) {
		DBPointImpl result = null;
		if(block != null) {
			// The block must be both OPStaticInfo and OPBlockImpl, or the cast throws. The point
			// uses the block's metadata object itself rather than a copy.
			OPStaticInfo info = (OPStaticInfo) block;
			OPBlockImpl blockImpl = (OPBlockImpl) block;
			result = new DBPointImpl();
			result.setServer(serverImpl);
			result.metadata = blockImpl.metadata;
			result.bytes = blockImpl.getBytes();
			result.ex = info.getCalcExpression();
		}
		return result;
	}
	
	/**
	 * return metadata ID by RT field
	 * @param recordType int
	 * @return int
	 */
	public static int getMetadataID(int recordType) {
		// Record types not listed map to Integer.MIN_VALUE. getRecordType below is the reverse
		// mapping for the same five types.
		int templateID;
		switch (recordType) {
		case RECORD_TYPE_AX:
			templateID = OPMetadata.OBJECT_AX;
			break;
		case RECORD_TYPE_DX:
			templateID = OPMetadata.OBJECT_DX;
			break;
		case RECORD_TYPE_I2:
			templateID = OPMetadata.OBJECT_I2;
			break;
		case RECORD_TYPE_I4:
			templateID = OPMetadata.OBJECT_I4;
			break;
		case RECORD_TYPE_R8:
			templateID = OPMetadata.OBJECT_R8;
			break;
		default:
			templateID = Integer.MIN_VALUE;
		}
		
		return templateID;
	}
	
	/**
	 * return RecordType field by metadata ID
	 * @param metadataObjectID int
	 * @return int
	 */
	public static int getRecordType(int metadataObjectID) {
		int recordType;
		switch (metadataObjectID) {
		case OPMetadata.OBJECT_AX:
			recordType = RECORD_TYPE_AX;
			break;
		case OPMetadata.OBJECT_DX:
			recordType = RECORD_TYPE_DX;
			break;
		case OPMetadata.OBJECT_I2:
			recordType = RECORD_TYPE_I2;
			break;
		case OPMetadata.OBJECT_I4:
			recordType = RECORD_TYPE_I4;
			break;
		case OPMetadata.OBJECT_R8:
			recordType = RECORD_TYPE_R8;
			break;
		default:
			recordType = Integer.MIN_VALUE;
		}
		
		return recordType;
	}
	
	final static DecimalFormat df = new DecimalFormat("#.###");
	
	public String getValueString(String fieldName) {
		// "n/a" is returned only for a "DATA." field when the point has no current data.
		String value = "n/a";
		// The "DATA." prefix is case-sensitive and is removed before the lookup, so "DATA.AV" asks
		// the data for "AV". PN_GLOBAL and ND_ED are worked out here and are matched ignoring
		// case.
		if(fieldName.startsWith("DATA.")) {
			fieldName = fieldName.substring("DATA.".length());
			OPData data = getData();
			if(data != null) {
				value = data.getValueString(fieldName);
			}
		} else if(fieldName.equalsIgnoreCase("PN_GLOBAL")) {
			value = getGlobalName();
		} else if(fieldName.equalsIgnoreCase("ND_ED")) { 
			value = getParent().getDescription();
		} else {
			value = super.getValueString(fieldName);
		}
		return value;
	}
}
