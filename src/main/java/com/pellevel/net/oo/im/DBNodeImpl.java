package com.pellevel.net.oo.im;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.oo.DBNode;
import com.pellevel.net.oo.DBPoint;
import com.pellevel.net.oo.OPDatabase;
import com.pellevel.net.oo.OPDatabaseMetadata;
import com.pellevel.net.oo.OPException;
import com.pellevel.net.oo.OPField;
import com.pellevel.net.oo.OPMetadata;

import java.util.List;
import java.util.Vector;

/**
 * A node inside a database. Its ND attribute holds the parent database ID, and its global name is
 * "database.node".
 */
public class DBNodeImpl extends OPObjectImpl implements DBNode {

	/**
	 * 创建数据点
	 * @return DBPointImpl 数据点
	 */
	public DBPoint createPoint() {
		return createPoint("", 0);
	}
	
	/**
	 * 根据记录类型生成数据点<br>
	 * 各属性（Field）按元数据中的默认值填充
	 * @param id 数据点ID（是指在同级中的ID）
	 * @param name 数据点名
	 * @param rt 数据点记录类型
	 * @return DBPointImpl 数据点
	 */
	public DBPoint createPoint(int id, String name, int rt) {
		// The connection is always handed back in finally, even when building the point fails.
		IOPConnect conn = server.getConnects().getConnect();
		try {
			int templateID = DBPointImpl.getMetadataID(rt);//Dependent on RT
			OPDatabaseMetadata scheme = server.getDatabaseMetadata();
			OPMetadataImpl metadata = (OPMetadataImpl) scheme.getMetadata(templateID, OPMetadata.STYLE_STATIC);
			DBPointImpl dbpoint = new DBPointImpl();
			dbpoint.setServer(server);
			dbpoint.setMetadata(metadata);
			// The byte record must be sized from the metadata before any putValue, because values
			// are written into it.
			dbpoint.setBytes(new byte[metadata.getTotalLength()]); //firstly, make up the space for the new DBPoint
			//set the following fields' value so that it can be identified uniquely
			dbpoint.putValue("ND", getID());
			dbpoint.putValue("ID", id);
			dbpoint.putValue("PN", name);
			dbpoint.putValue("RT", rt);
			//after, set the db point's attributes as the default value of the OPField instance named with the attribute name
			List<OPField> fields = metadata.getFields();
			for(OPField field : fields) {
				// Null or blank defaults are skipped, so those fields keep their zeroed bytes.
				String defaultValue = field.getDefaultValue() == null ? null : field.getDefaultValue().trim();
				if(defaultValue == null || "".equals(defaultValue)) {
					continue;
				}
				Object value = null;
				// Byte, short and int defaults are all parsed as Integer. A value type not listed
				// here passes null to putValue. A malformed number throws and ends the whole
				// method.
				switch(field.getValueType()) { 
					case OPField.VALUE_TYPE_BYTE : 
					case OPField.VALUE_TYPE_SHORT : 
					case OPField.VALUE_TYPE_INT :
						value = Integer.parseInt(defaultValue);
						break;
					case OPField.VALUE_TYPE_FLOAT : {
						value = Double.parseDouble(defaultValue);
						break;
					}
					case OPField.VALUE_TYPE_CHAR : {
						value = defaultValue;
						break;
					}
				}
				dbpoint.putValue(field.getName(), value);
			}
			return dbpoint;
		} catch(Exception e) {
			// Any failure, such as an unknown record type or a bad default, is printed and the
			// method returns null instead of a partial point.
			e.printStackTrace();
			return null;
		} finally {
			server.getConnects().freeConnect(conn);
		}
	}
	
	/**
	 * 根据名称和记录类型生成新的数据点
	 * @param name 数据点名
	 * @param rt 数据点记录类型
	 * @return DBPoint 数据点
	 */
	public DBPoint createPoint(String name, int rt) {
		return createPoint(ID_GENERATE, name, rt);
	}

	public void insert(DBPoint dbpoint) throws OPException {
		List<DBPoint> dbpoints = new Vector<DBPoint>();
		dbpoints.add(dbpoint);
		insert(dbpoints);
	}
	
	public void delete(List<DBPoint> points) throws OPException {
		server.deletePoint(points);
	}
	
	public void update(List<DBPoint> points) throws OPException {
		server.updatePoint(points);
	}
	
	public void insert(List<DBPoint> points) throws OPException {
		server.insertPoint(points);
	}
	
	/**
	 * 根据ID获取数据点
	 * @param id 
	 * @return DBPoint 数据点
	 */
	public DBPoint getPoint(int id) throws OPException {
		return server.getPoint(id);
	}
	
	/**
	 * 根据点名获取数据点<br>
	 * 系统以数据库名.节点名.数据点名为全局名称
	 * @param name 点名
	 * @return DBPoint 数据点
	 */
	public DBPoint getPoint(String name) throws OPException {
		// The point is looked up by its full name, for example "DB1.N1" plus "P1" gives
		// "DB1.N1.P1".
		String globalName = getGlobalName() + '.' + name;
		return server.getPoint(globalName);
	}
	
	public void delete(DBPoint dbpoint) throws OPException {
		List<DBPoint> dbpoints = new Vector<DBPoint>();
		dbpoints.add(dbpoint);
		delete(dbpoints);
	}
	
	public void refresh() {
		try {
			server.refresh(this);
		} catch (OPException e) {
			e.printStackTrace();
		}
	}
	
	public void update(DBPoint point) throws OPException {
		List<DBPoint> points = new Vector<DBPoint>();
		points.add(point);
		server.updatePoint(points);
	}
	
	public List<DBPoint> getPoints() throws OPException {
		return server.getPoints(this);
	}
	
	/**
	 * 返回LC属性的值
	 * @return boolean 是否为报警
	 */
	public boolean isAlarmSupport() {
		// Only an LC value of exactly 1 counts as alarm support.
		return getValueInt("LC") == 1;
	}
	
	/**
	 * 设置LC属性的值
	 * @param lc 是否为报警 
	 */
	public void setAlarmSupport(boolean lc) {
		int intLc;
		if(lc) {
			intLc = 1;
		} else {
			intLc = 0;
		}
		putValue("LC", intLc);
	}

	public OPDatabase getParent() {
		Integer nd = getParentID();
		return server.getDatabase(nd);
	}
	
	public String getGlobalName() {
		return getParent().getName() + '.' + getName();
	}

	public Integer getParentID() {
		return getValueInt("ND");
	}

	public void refreshPoints() throws OPException {
		server.refreshPoints(this);
	}
}
