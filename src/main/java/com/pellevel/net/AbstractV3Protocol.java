/*
 * Client side of a request/response protocol that reads and writes point configuration ("static
 * info"), current values ("dynamic"), history records and statistics over one pair of data
 * streams. Each exchange writes a header with ConnectUtils.beginRequest, then a payload, then
 * endRequest, and reads the reply between a beginResponse call and endResponse.
 * loadDataBaseMetaData, or the three-argument constructor, must supply the schema metadata first,
 * because almost every method uses it for the text encoding, record templates and protocol
 * version. That metadata also sets the isMs and isBatch switches, which choose the time encoding
 * on the wire and whether history and statistics use the streamed archive form or the per-point
 * history form.
 */
package com.pellevel.net;

import com.pellevel.net.common.LogArray;
import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.common.Version;
import com.pellevel.net.exception.business.DataExistException;
import com.pellevel.net.exception.io.NetIOProtocolException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.ConnectUtils;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.ReaderUtils;
import com.pellevel.net.utils.UUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractV3Protocol implements IOPProtocol {

    /**
     * Whether times go on the wire as double seconds with a fractional part (true) or as whole int
     * seconds (false). It is taken from dynamic template 32 once the metadata is known, and it
     * stays false until then.
     */
    private boolean isMs = false;

    /**
     * Whether history and statistics queries use the URL_OBJECT_ARCHIVE streamed reply (true) or
     * the ordered per-point URL_OBJECT_HISTORY reply (false). It is set by checkBatch once the
     * metadata is known.
     */
    private boolean isBatch = false;

    /**
     * Largest number of history rows sent for one point in one page of modifyHistory; longer
     * arrays are split into several pages.
     */
    private static int maxModifyHistorySize = 99990;


    /**
     * Same answer as isMillisecond: it reports the isMs switch worked out from the metadata.
     */
    public boolean isSupportTMFieldMs() {
        return isMillisecond();
    }

    public boolean isMillisecond() {
        return isMs;
    }

    public OPDataBaseMetaData getDataBaseMetaData() {
        return metaData;
    }

    /**
     * Decides batch support from the server's communication protocol version. Any major version
     * above 3 passes. For major 3 or lower, minor 0 needs revision 20 or more, minor 1 always
     * fails, and minor 2 or more passes. For example 3.0.19 gives false, 3.0.20 gives true, 3.1.5
     * gives false and 3.2.0 gives true. It reads this.metaData, so it must run only after that
     * field is set.
     */
    private boolean checkBatch() {
        Version version = metaData.getCommProtocolVersion();

        if (version.getMajor() <= 3) {
            if (!((version.getMinor() == 0 && version.getRevisor() >= 20) || version.getMinor() >= 2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fetches the server's schema with a SELECT on URL_DB_CONFIG and an empty payload, then reads
     * the two versions, the encoding, the last-change time and every template's fields in that
     * fixed order. Afterwards it installs the result and derives isMs and isBatch from it.
     */
    public void loadDataBaseMetaData() throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_DB_CONFIG, 1, 0);
        ConnectUtils.endRequest(this.out);

        ConnectUtils.beginResponseWithoutCount(this.in);

        OPDataBaseMetaData metaData = new OPDataBaseMetaData();

        Version commProtocolVersion = new Version();

        commProtocolVersion.read(this.in);
        metaData.setCommProtocolVersion(commProtocolVersion);
        Version schemeVersion = new Version();
        schemeVersion.read(this.in);
        metaData.setSchemeVersion(schemeVersion);
        // Fallback encoding, kept when reading the encoding string fails. In that case the error
        // is printed and parsing goes on with this value.
        String charsetName = "GB2312";
        try {
            charsetName = this.in.readUTF();
        } catch (Exception ex) {
            System.err.println(ex);
        }
        metaData.setEncoding(charsetName);

        int time = this.in.readInt();
        // The server sends whole seconds as an int. Multiplying by 1000L is done in long
        // arithmetic, so the millisecond value cannot overflow int.
        metaData.setLastMofityDate(new Date(time * 1000L));
        int templateCount = this.in.readInt();
        for (int i = 0; i < templateCount; i++) {

            int fieldTemplateID = this.in.readInt();

            // Template names, and the field definitions below, are decoded with the charset that
            // was just read, so that read must come first.
            String fieldTemplateName = ReaderUtils.readUTF(this.in, charsetName);
            OPLogger.config(fieldTemplateID + ":" + fieldTemplateName);
            // Each template ID gets two templates with the same ID and name: one collects the
            // static (configuration) fields and the other the dynamic (value) fields.
            OPSchemeNodeTemplate staticFieldTemp = new OPSchemeNodeTemplate(fieldTemplateID, fieldTemplateName);
            OPSchemeNodeTemplate dynamicTemp = new OPSchemeNodeTemplate(fieldTemplateID, fieldTemplateName);

            // Each total is overwritten by offset plus length of the latest field seen in its
            // group, so it ends as the end position of the last field listed. For example, a last
            // static field at offset 12 with length 4 gives 16.
            int totalStaticLength = 0, totalDynLength = 0;
            OPSchemeField exField = null;

            int fieldSize = this.in.readInt();
            for (int j = 0; j < fieldSize; j++) {
                OPSchemeField field = new OPSchemeField();

                field.read(this.in, charsetName);
                OPLogger.config("    " + field);
                if (field.isStatic()) {
                    String fieldName = field.getName();
                    // A static field named "EX" is kept apart and passed on its own to
                    // putFieldTemplate instead of being added to the static template. If several
                    // appear, the last one read wins.
                    if (!"EX".equals(fieldName)) {
                        staticFieldTemp.put(fieldName, field);
                        totalStaticLength = field.getLength() + field.getOffset();

                        String defaultValue = field.getDefaultValue();
                        // Only non-empty default values are recorded. A field without one has no
                        // default entry at all.
                        if (!UUtils.isEmpty(defaultValue)) {
                            staticFieldTemp.putDefaultValue(fieldName, defaultValue);
                        }
                    } else {
                        exField = field;
                    }
                } else {
                    dynamicTemp.put(field.getName(), field);

                    totalDynLength = field.getLength() + field.getOffset();
                }
            }

            staticFieldTemp.setTotalLength(totalStaticLength);
            dynamicTemp.setTotalLength(totalDynLength);

            metaData.putFieldTemplate(fieldTemplateID, staticFieldTemp, dynamicTemp, exField);
        }

        ConnectUtils.endResponse(this.in);

        // The field is replaced only after the whole reply has been parsed. If a read throws, any
        // earlier metadata stays in place.
        this.metaData = metaData;

        // Dynamic template 32 must exist in the schema, because its isSupportTMFieldMs result sets
        // the time encoding for every later history and dynamic read.
        OPSchemeNodeTemplate opSchemeNodeTemplate = metaData.getDynamic(32);
        this.isMs = opSchemeNodeTemplate.isSupportTMFieldMs();
        // Runs after this.metaData is assigned, since checkBatch reads the field and not the local
        // variable.
        isBatch = checkBatch();
    }

    /**
     * Shared request and reply streams. Every method writes a complete request and then reads the
     * complete reply before returning, so calls must not overlap on the same instance.
     */
    protected DataOutputStream out;
    protected DataInputStream in;
    protected OPDataBaseMetaData metaData;

    /**
     * Leaves metaData null and both switches false. loadDataBaseMetaData must be called before any
     * method that uses the encoding or templates.
     */
    public AbstractV3Protocol(DataInputStream in, DataOutputStream out) {
        this.in = in;
        this.out = out;
    }

    public AbstractV3Protocol(DataInputStream in, DataOutputStream out, OPDataBaseMetaData metaData) {
        this.in = in;
        this.out = out;
        this.metaData = metaData;
        // 元数据已加载过: 毫秒时间和批量读取按它定
        if (metaData != null) {
            this.isMs = metaData.getDynamic(32).isSupportTMFieldMs();
            isBatch = checkBatch();
        }
    }

    /**
     * Looks up static info by point name. The i-th reply is matched to pointNames[i], so the
     * result relies on the server answering in request order. A name the server rejects maps to
     * null, and all such errors are logged together as one warning after the reply is read. If a
     * name repeats, the later reply overwrites the earlier one.
     */
    protected Map<String, OPStaticInfo> selectStaticInfo(String[] pointNames) throws IOException {

        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_STATIC_INFO, OPNetConst.REQUEST_FLAG_NAME, pointNames.length);

        for (int i = 0; i < pointNames.length; i++) {
            OPProtocolUtils.writeCString(this.out, pointNames[i], this.metaData.getEncoding());

        }

        ConnectUtils.endRequest(this.out);

        LogArray logArray = new LogArray();
        int count = ConnectUtils.beginResponse(this.in);

        Map<String, OPStaticInfo> map = new HashMap<String, OPStaticInfo>();

        for (int i = 0; i < count; i++) {
            // A template byte of -1 marks a failed entry; in that case an int error code follows
            // instead of a record.
            byte templateID = this.in.readByte();
            if (templateID == -1) {
                int errorCode = this.in.readInt();

                String error = NetIOProtocolException.getError(errorCode);

                logArray.add("" + pointNames[i] + ",error:" + error);
                map.put(pointNames[i], null);
            } else {
                OPStaticInfo info = new OPStaticInfo();

                info.read(this.in, this.metaData, templateID);
                map.put(pointNames[i], info);
            }
        }

        ConnectUtils.endResponse(this.in);
        logArray.warning("查询点不存在");
        return map;
    }

    /**
     * Same lookup as the name version, but keyed by point ID and sent with REQUEST_FLAG_ID as raw
     * ints. Failed IDs map to null.
     */
    protected Map<Integer, OPStaticInfo> selectStaticInfo(int[] pointIDs) throws IOException {

        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_STATIC_INFO, OPNetConst.REQUEST_FLAG_ID, pointIDs.length);

        for (int i = 0; i < pointIDs.length; i++) {
            this.out.writeInt(pointIDs[i]);
        }
        ConnectUtils.endRequest(this.out);

        LogArray logArray = new LogArray();
        int count = ConnectUtils.beginResponse(this.in);

        Map<Integer, OPStaticInfo> map = new HashMap<Integer, OPStaticInfo>();

        for (int i = 0; i < count; i++) {
            byte templateID = this.in.readByte();
            if (templateID == -1) {
                int errorCode = this.in.readInt();

                String error = NetIOProtocolException.getError(errorCode);

                logArray.add(pointIDs[i] + ",error:" + error);
                map.put(new Integer(pointIDs[i]), null);
            } else {
                OPStaticInfo info = new OPStaticInfo();

                info.read(this.in, this.metaData, templateID);
                map.put(new Integer(pointIDs[i]), info);
            }
        }

        ConnectUtils.endResponse(this.in);

        logArray.warning("点不存在:");
        return map;
    }

    /**
     * insertStaticInfo, updateStaticInfo and the public modifyStaticInfo differ only in the
     * command code they pass to the shared private method.
     */
    protected OPStaticInfo[] insertStaticInfo(OPStaticInfo[] infos) throws IOException {
        return modifyStaticInfo(OPNetConst.REQUEST_CMD_INSERT, infos);
    }

    protected OPStaticInfo[] updateStaticInfo(OPStaticInfo[] infos) throws IOException {
        return modifyStaticInfo(OPNetConst.REQUEST_CMD_UPDATE, infos);
    }

    protected OPStaticInfo[] modifyStaticInfo(OPStaticInfo[] infos) throws IOException {
        return modifyStaticInfo(OPNetConst.REQUEST_CMD_MODIFY, infos);
    }

    /**
     * Writes every record with its own serializer and reads back one entry per record: either the
     * stored record as the server returns it, or null on failure. For a failure it logs both the
     * protocol error code and a DataExistException built from the request record at the same
     * position.
     */
    private OPStaticInfo[] modifyStaticInfo(int cmd, OPStaticInfo[] infos) throws IOException {
        ConnectUtils.beginRequest(this.out, cmd, OPNetConst.URL_OBJECT_STATIC_INFO, 1, infos.length);

        for (int i = 0; i < infos.length; i++) {
            infos[i].wirte(this.out, this.metaData);
        }

        ConnectUtils.endRequest(this.out);

        int count = ConnectUtils.beginResponse(this.in);

        OPStaticInfo[] rets = new OPStaticInfo[count];
        for (int i = 0; i < count; i++) {
            byte templateID = this.in.readByte();
            if (templateID == -1) {
                int errorCode = this.in.readInt();

                OPLogger.error(new NetIOProtocolException(errorCode));
                rets[i] = null;

                OPLogger.error(new DataExistException(infos[i].getID(), infos[i].getPN()));
            } else {
                OPStaticInfo info = new OPStaticInfo();

                info.read(this.in, this.metaData, templateID);
                rets[i] = info;
            }

        }

        ConnectUtils.endResponse(this.in);
        return rets;
    }

    /**
     * Deletes by prime key. The key flag comes from keys[0] only, so every key in the array must
     * be of the same kind (name or ID). An empty array fails on that first access.
     */
    protected int[] deleteStaticInfo(OPPrimeKey[] keys) throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_DELETE, OPNetConst.URL_OBJECT_STATIC_INFO, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);

        OPProtocolUtils.writePrimeKeyFlag(this.out, keys, this.metaData.getEncoding());

        ConnectUtils.endRequest(this.out);

        int count = ConnectUtils.beginResponse(this.in);

        int[] rets = new int[count];
        for (int i = 0; i < count; i++) {
            // Each status is a signed byte. The value -1 means a full int error code follows, and
            // that code replaces it; any other byte, such as 0, is stored as it is.
            int error = this.in.readByte();

            if (error == -1) {
                error = this.in.readInt();
            }

            rets[i] = error;
        }

        ConnectUtils.endResponse(this.in);

        return rets;
    }


    /**
     * Reads current values keyed by point name, with null for a failed point. Each record is
     * parsed with the template ID from its first byte and with isMs, so the time field matches the
     * server's time encoding.
     */
    protected Map<String, OPDynamicData> selectDynamic(OPPrimeKey[] keys) throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_DYNAMIC, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);

        OPProtocolUtils.writePrimeKeyFlag(this.out, keys, this.metaData.getEncoding());

        ConnectUtils.endRequest(this.out);

        LogArray logArray = new LogArray();

        int count = ConnectUtils.beginResponse(this.in);

        Map<String, OPDynamicData> map = new HashMap<String, OPDynamicData>();
        for (int i = 0; i < count; i++) {
            byte templateID = this.in.readByte();
            if (templateID == -1) {

                Version version = this.metaData.getCommProtocolVersion();
                // Only servers at protocol 3.1 or higher, or any major above 3, send an int error
                // code after the -1 marker. For older versions nothing more is read, so the stream
                // stays aligned.
                if ((version.getMajor() > 3) || (version.getMajor() == 3 && version.getMinor() >= 1)) {
                    String error = NetIOProtocolException.getError(this.in.readInt());

                    logArray.add(keys[i] + ",error:" + error);
                }

                map.put(keys[i].name, null);
            } else {
                OPDynamicData data = new OPDynamicData();

                data.read(this.in, this.metaData, templateID, isMs);
                map.put(keys[i].name, data);
            }
        }

        ConnectUtils.endResponse(this.in);
        logArray.warning("点不存在:");

        return map;
    }

    /**
     * Same query as selectDynamic, but the result is an array aligned with keys. Duplicate names
     * therefore keep separate slots, and a failed point leaves null at its index.
     */
    protected OPDynamicData[] selectDynamic2(OPPrimeKey[] keys) throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_DYNAMIC, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);

        OPProtocolUtils.writePrimeKeyFlag(this.out, keys, this.metaData.getEncoding());
        ConnectUtils.endRequest(this.out);

        LogArray logArray = new LogArray();

        int count = ConnectUtils.beginResponse(this.in);

        OPDynamicData[] datas = new OPDynamicData[count];
        for (int i = 0; i < count; i++) {
            byte templateID = this.in.readByte();
            if (templateID == -1) {
                Version version = this.metaData.getCommProtocolVersion();
                if ((version.getMajor() > 3) || (version.getMajor() == 3 && version.getMinor() >= 1)) {
                    String error = NetIOProtocolException.getError(this.in.readInt());

                    logArray.add(keys[i] + ",error:" + error);
                }

                datas[i] = null;
            } else {
                OPDynamicData data = new OPDynamicData();

                data.read(this.in, this.metaData, templateID, isMs);
                datas[i] = data;
            }
        }

        ConnectUtils.endResponse(this.in);

        logArray.warning("点不存在:");

        return datas;
    }

    /**
     * Writes one current value. The record's template ID, the key and the record bytes follow the
     * header, and the reply is a single int status.
     */
    protected int modifyDynamic(OPPrimeKey key, OPDynamicData data, boolean isWritetoDevice) throws IOException {
        int flag = OPProtocolUtils.getPrimeKeyFlag(key);
        // 0x20 asks the server to also write the value to the device
        if (isWritetoDevice)
            flag |= 32;
        Version version = this.metaData.getCommProtocolVersion();

        Version versionSupportTM = new Version(0, 3, 0, 5);
        // getServerTime runs before the request is begun, so it is called even when the record
        // already carries a time.
        Date time = new Date(getServerTime());

        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_MODIFY, OPNetConst.URL_OBJECT_DYNAMIC, flag, 1);

        this.out.writeByte(data.getTemplateID());

        OPProtocolUtils.writePrimeKeyFlag(this.out, key, this.metaData.getEncoding());

        // A record whose time is 0 is stamped with the server time in milliseconds (a long) before
        // its bytes are taken. This changes the caller's object.
        if (data.getTime() == 0L) {
            data.putValue("TM", time.getTime());
        }
        this.out.write(data.getBytes());

        ConnectUtils.endRequest(this.out);

        ConnectUtils.beginResponse(this.in);
        int ret = this.in.readInt();

        ConnectUtils.endResponse(this.in);

        return ret;
    }

    /**
     * Writes several current values in one request, pairing keys[i] with dyns[i], so dyns needs at
     * least as many entries as keys. The key flag comes from keys[0], and the reply has one int
     * status per entry.
     */
    public int[] modifyPointDynamicData(OPPrimeKey[] keys, OPDynamicData[] dyns, boolean isWriteToDevice)
            throws IOException {
        int flag = OPProtocolUtils.getPrimeKeyFlag(keys[0]);
        if (isWriteToDevice)
            flag |= 32;
        Version version = this.metaData.getCommProtocolVersion();

        Version versionSupportTM = new Version(0, 3, 0, 5);
        Date time = new Date(getServerTime());

        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_MODIFY, OPNetConst.URL_OBJECT_DYNAMIC, flag, keys.length);

        this.out.writeByte(15);

        for (int i = 0; i < keys.length; i++) {
            OPPrimeKey key = keys[i];
            OPDynamicData dyn = dyns[i];
            OPProtocolUtils.writePrimeKeyFlag(this.out, key, this.metaData.getEncoding());
            byte type = (byte) dyn.getTemplateID();
            // Template IDs 32 to 36 are sent as type bytes 0 to 4 (ID minus 32). Any other
            // template ID writes no type byte before the record bytes.
            switch (type) {
                case 32:
                    this.out.writeByte(0);
                    break;
                case 33:
                    this.out.writeByte(1);
                    break;
                case 34:
                    this.out.writeByte(2);
                    break;
                case 35:
                    this.out.writeByte(3);
                    break;
                case 36:
                    this.out.writeByte(4);
            }
            // A zero time is filled with the server time as a Date, and only when the server's
            // version value is at or below that of 0.3.0.5. For newer servers the record is sent
            // with time 0.
            if (dyn.getTime() == 0L)
                if (version.getValue() <= versionSupportTM.getValue()) {
                    dyn.putValue("TM", time);
                }
            byte[] bytes = dyn.getBytes();
            this.out.write(bytes);
        }

        ConnectUtils.endRequest(this.out);
        int count = ConnectUtils.beginResponse(this.in);
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = this.in.readInt();
        }
        ConnectUtils.endResponse(this.in);
        return result;
    }

    /**
     * Chooses the streamed archive reply when the server supports batching, otherwise the
     * per-point history reply. Both return arrays keyed by point name, with null for points the
     * server rejected.
     */
    protected Map<String, OPHisData[]> selectHistory(OPPrimeKey[] keys, int begin, int count, Date[] startTimes, Date[] endTimes, int interval)
            throws IOException {
        if (isBatch) {
            return loadHisDataBatch(keys, begin, count, startTimes, endTimes, interval);
        }

        return loadHisData(keys, begin, count, startTimes, endTimes, interval);
    }

    private Map<String, OPHisData[]> loadHisDataBatch(OPPrimeKey[] keys, int begin, int count, Date[] startTimes, Date[] endTimes,
                                                      int interval) throws IOException {
        // The key flag comes from keys[0], so all keys must be of the same kind.
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_ARCHIVE, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);

        sendHisRequest(keys, begin, count, startTimes, endTimes, interval);
        ConnectUtils.endRequest(this.out);
        Map<String, List<OPHisData>> res = new HashMap<String, List<OPHisData>>();

        ConnectUtils.beginResponse(this.in);
        OPHisData temp = new OPHisData();

        // Every requested name starts with an empty list. A point that gets no records therefore
        // comes back as an empty array, not as a missing entry. Repeated names share one list.
        for (OPPrimeKey opPrimeKey : keys) {
            res.put(opPrimeKey.name, new ArrayList<OPHisData>());
        }

        // The archive reply is a run of chunks, each opened by a 1 byte and holding a point index,
        // a template byte, and either an error code or one counted block of records. Any other
        // leading byte ends the run. A point may appear in several chunks, and each appends to its
        // list.
        while (this.in.readByte() == 1) {
            int pointIndex = this.in.readInt();
            byte templateID = this.in.readByte();

            String key = keys[pointIndex].name;

            if (templateID == -1) {
                int errorCode = this.in.readInt();
                OPLogger.info("ErrorCode is " + errorCode + ",info:对象不存在:" + keys[pointIndex].name);
                res.put(keys[pointIndex].name, null);
                continue;
            }

            List<OPHisData> datas = res.get(key);
            // temp is only a prototype: each record is a fresh clone of it, so the stored objects
            // are distinct.
            readOPHisDataBatch(datas, temp, templateID, isMs);
        }

        ConnectUtils.endResponse(this.in);

        Map<String, OPHisData[]> response = new HashMap<String, OPHisData[]>();

        for (Map.Entry<String, List<OPHisData>> entry : res.entrySet()) {
            List<OPHisData> datas = entry.getValue();

            if (datas != null) {
                OPHisData[] rets = datas. toArray(new OPHisData[datas.size()]);
                // Each list is reversed, so the returned order is the opposite of the order in
                // which records arrived.
                UUtils.reverseArray(rets);
                response.put(entry.getKey(), rets);
            } else {
                response.put(entry.getKey(), null);
            }
        }

        return response;
    }

    /**
     * Writes the per-key query part for history: the key, then count, then begin, then the time
     * range and interval. startTimes and endTimes are indexed by key position, so both need at
     * least keys.length entries.
     */
    private void sendHisRequest(OPPrimeKey[] keys, int begin, int count, Date[] startTimes, Date[] endTimes,
                                int interval) throws IOException {
        for (int i = 0; i < keys.length; i++) {
            OPProtocolUtils.writePrimeKeyFlag(this.out, keys[i], this.metaData.getEncoding());

            this.out.writeInt(count);
            this.out.writeInt(begin);

            if (this.isMs) {
                // Milliseconds become fractional seconds, so 1500 ms is sent as 1.5.
                this.out.writeDouble(startTimes[i].getTime() / 1000.0D);
                this.out.writeDouble(endTimes[i].getTime() / 1000.0D);

                // When count is 0, the fixed interval 0.001 is sent instead of the caller's
                // interval.
                if (0 == count) {
                    this.out.writeDouble(0.001D);
                } else {
                    this.out.writeDouble(interval);
                }
            } else {
                // Integer division truncates to whole seconds, so 1999 ms is sent as 1 and the
                // sub-second part is dropped.
                int fromInt = (int) (startTimes[i].getTime() / 1000L);
                int toInt = (int) (endTimes[i].getTime() / 1000L);
                this.out.writeInt(fromInt);
                this.out.writeInt(toInt);
                this.out.writeInt(interval);
            }
        }
    }

    /**
     * Non-batch history. The i-th reply entry belongs to keys[i], and each successful point's
     * records are read as repeated counted blocks until a non-positive count appears.
     */
    private Map<String, OPHisData[]> loadHisData(OPPrimeKey[] keys, int begin, int count, Date[] startTimes, Date[] endTimes, int interval)
            throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_HISTORY, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);

        sendHisRequest(keys, begin, count, startTimes, endTimes, interval);

        ConnectUtils.endRequest(this.out);

        Map<String, OPHisData[]> res = new HashMap<String, OPHisData[]>();
        int count1 = ConnectUtils.beginResponse(this.in);
        OPHisData temp = new OPHisData();

        for (int i = 0; i < count1; i++) {
            byte templateID = this.in.readByte();

            if (templateID == -1) {
                int errorCode = this.in.readInt();
                OPLogger.info("ErrorCode is " + errorCode + ",info:对象不存在:" + keys[i].name);
                res.put(keys[i].name, null);
            } else {
                List<OPHisData> datas = new ArrayList<OPHisData>();
                readOPHisData(datas, temp, templateID, isMs);

                OPHisData[] rets = datas.toArray(new OPHisData[datas.size()]);

                UUtils.reverseArray(rets);

                res.put(keys[i].name, rets);
            }

        }
        ConnectUtils.endResponse(this.in);

        return res;
    }

    /**
     * Same dispatch as selectHistory, but each point's records go into a map keyed by each
     * record's getKey. Records with equal keys overwrite each other, and no reversal is needed.
     */
    protected Map<String, Map<Long, OPHisData>> selectHistory2(OPPrimeKey[] keys, int begin, int count, Date[] startTimes, Date[] endTimes,
                                                               int interval) throws IOException {
        if (isBatch) {
            return loadHisData2MapBatch(keys, begin, count, startTimes, endTimes, interval);
        }

        return loadHisData2Map(keys, begin, count, startTimes, endTimes, interval);
    }

    /**
     * Batch form of selectHistory2. It follows the same chunk loop as loadHisDataBatch, but fills
     * per-point maps that were pre-created for every requested name.
     */
    private Map<String, Map<Long, OPHisData>> loadHisData2MapBatch(OPPrimeKey[] keys, int begin, int count, Date[] startTimes,
                                                                   Date[] endTimes, int interval) throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_ARCHIVE, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
        sendHisRequest(keys, begin, count, startTimes, endTimes, interval);
        ConnectUtils.endRequest(this.out);

        Map<String, Map<Long, OPHisData>> res = new HashMap<String, Map<Long, OPHisData>>();
        OPHisData temp = new OPHisData();
        for (OPPrimeKey opPrimeKey : keys) {
            res.put(opPrimeKey.name, new HashMap<Long, OPHisData>());
        }

        ConnectUtils.beginResponse(this.in);

        while (this.in.readByte() == 1) {
            int pointIndex = this.in.readInt();
            byte templateID = this.in.readByte();
            String key = keys[pointIndex].name;

            if (templateID == -1) {
                int errorCode = this.in.readInt();
                OPLogger.info("ErrorCode is " + errorCode + ",info:对象不存在:" + keys[pointIndex].name);
                res.put(keys[pointIndex].name, null);
                continue;
            }

            Map<Long, OPHisData> datas = res.get(key);
            readOPHisDataBatch(datas, temp, templateID, isMs);
        }

        ConnectUtils.endResponse(this.in);
        return res;
    }

    /**
     * Per-point form of selectHistory2. Only points that returned data get a map; failed points
     * map to null.
     */
    private Map<String, Map<Long, OPHisData>> loadHisData2Map(OPPrimeKey[] keys, int begin, int count, Date[] startTimes, Date[] endTimes, int interval)
            throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_HISTORY, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);

        sendHisRequest(keys, begin, count, startTimes, endTimes, interval);
        ConnectUtils.endRequest(this.out);

        Map<String, Map<Long, OPHisData>> res = new HashMap<String, Map<Long, OPHisData>>();
        OPHisData temp = new OPHisData();
        int count1 = ConnectUtils.beginResponse(this.in);
        for (int i = 0; i < count1; i++) {
            byte templateID = this.in.readByte();
            if (templateID == -1) {
                int errorCode = this.in.readInt();
                OPLogger.info("ErrorCode is " + errorCode + ",info:对象不存在:" + keys[i].name);

                res.put(keys[i].name, null);
            } else {
                Map datas = new HashMap();
                readOPHisData(datas, temp, templateID, isMs);

                res.put(keys[i].name, datas);
            }

        }
        ConnectUtils.endResponse(this.in);

        return res;
    }

    /**
     * Statistics query using one shared time range for every key. The count argument also picks
     * the record type: STAT_DATA_SUMSTAT makes the records OPSumStatData and any other value makes
     * them OPStatData.
     */
    protected Map<String, OPStatData[]> selectStat(OPPrimeKey[] keys, int begin, int count, Date startTime, Date endTime, int interval)
            throws IOException {
        if (isBatch) {
            return loadStatBatch(keys, begin, count, startTime, endTime, interval);
        }
        return loadStat(keys, begin, count, startTime, endTime, interval);
    }

    private Map<String, OPStatData[]> loadStatBatch(OPPrimeKey[] keys, int begin, int count, Date from, Date to, int interval)
            throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_ARCHIVE, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
        sendStatRequest(keys, begin, count, from, to, interval);
        ConnectUtils.endRequest(this.out);
        HashMap res = new HashMap();
        OPStatData temp = null;

        // The prototype depends only on count, so every key ends with the same choice, and that
        // one prototype is cloned for all records in the reply.
        for (OPPrimeKey primeKey : keys) {

            List datas = null;
            if (count == OPNetConst.STAT_DATA_SUMSTAT) {
                datas = new ArrayList();
                temp = new OPSumStatData();
            } else {
                datas = new ArrayList();
                temp = new OPStatData();
            }

            res.put(primeKey.name, datas);
        }

        ConnectUtils.beginResponse(this.in);

        while (this.in.readByte() == 1) {
            int pointIndex = this.in.readInt();
            byte templateID = this.in.readByte();
            String key = keys[pointIndex].name;

            if (templateID == -1) {

                int errorCode = this.in.readInt();
                OPLogger.info("ErrorCode is " + errorCode + ",info:对象不存在:" + keys[pointIndex].name);
                res.put(keys[pointIndex].name, null);
                continue;
            }

            readOPHisDataBatch(res.get(key), temp, templateID, isMs);

        }

        ConnectUtils.endResponse(this.in);

        Map<String, OPStatData[]> response = new HashMap<String, OPStatData[]>();
        // The raw map is cast to typed entries here. The values are the lists created above, or
        // null for points the server rejected.
        for (Map.Entry<String, List<OPStatData>> entry : (Set<Map.Entry<String, List<OPStatData>>>) res.entrySet()) {
            List<OPStatData> datas = entry.getValue();
            if (datas != null) {
                OPStatData[] rets = datas.toArray(new OPStatData[datas.size()]);
                UUtils.reverseArray(rets);
                response.put(entry.getKey(), rets);
            } else {
                response.put(entry.getKey(), null);
            }
        }

        return response;
    }

    /**
     * Same wire layout as sendHisRequest, with count written before mode, but the range is shared
     * by all keys and the interval is always sent as given, even when count is 0.
     */
    private void sendStatRequest(OPPrimeKey[] keys, int mode, int count, Date from, Date to, int interval)
            throws IOException {

        long fromLong = from.getTime();
        long toLong = to.getTime();
        for (int i = 0; i < keys.length; i++) {
            OPProtocolUtils.writePrimeKeyFlag(this.out, keys[i], this.metaData.getEncoding());
            this.out.writeInt(count);
            this.out.writeInt(mode);

            if (this.isMs) {
                // Fractional seconds when isMs is set; otherwise the times are truncated to whole
                // int seconds below.
                this.out.writeDouble(fromLong / 1000.0D);
                this.out.writeDouble(toLong / 1000.0D);
                this.out.writeDouble(interval);
            } else {
                int fromInt = (int) (fromLong / 1000L);
                int toInt = (int) (toLong / 1000L);
                this.out.writeInt(fromInt);
                this.out.writeInt(toInt);
                this.out.writeInt(interval);
            }
        }
    }

    /**
     * Per-point statistics read. A fresh list and prototype are created for each successful point,
     * and each array is reversed like the history results.
     */
    private Map<String, OPStatData[]> loadStat(OPPrimeKey[] keys, int begin, int count, Date from, Date to, int interval)
            throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_OBJECT_HISTORY, OPProtocolUtils.getPrimeKeyFlag(keys[0]), keys.length);
        sendStatRequest(keys, begin, count, from, to, interval);
        ConnectUtils.endRequest(this.out);
        Map<String, OPStatData[]> res = new HashMap<String, OPStatData[]>();
        OPStatData temp = null;
        int count1 = ConnectUtils.beginResponse(this.in);
        for (int i = 0; i < count1; i++) {
            byte templateID = this.in.readByte();

            if (templateID == -1) {
                int errorCode = this.in.readInt();
                OPLogger.info("ErrorCode is " + errorCode + ",info:对象不存在:" + keys[i].name);
                res.put(keys[i].name, null);
            } else {
                List datas = null;
                if (count == OPNetConst.STAT_DATA_SUMSTAT) {
                    datas = new ArrayList();
                    temp = new OPSumStatData();
                } else {
                    temp = new OPStatData();
                    datas = new ArrayList();
                }
                readOPHisData(datas, temp, templateID, isMs);

                OPStatData[] rets = new OPStatData[datas.size()];
                datas.toArray(rets);

                UUtils.reverseArray(rets);

                res.put(keys[i].name, rets);
            }
        }
        ConnectUtils.endResponse(this.in);

        return res;
    }

    /**
     * Writes history records for several points at once. Keys may be names (String) or IDs
     * (Integer); the first entry decides which for the whole map. It returns null for a null or
     * empty map without sending anything. Otherwise the reply holds one int status per page sent.
     */
    protected int[] modifyHistory(Map map, boolean cache) throws IOException {
        int pointSize = 0;
        if (map == null || map.size() <= 0) {
            return null;
        }
        int flag = -1;
        Boolean idFlag = Boolean.valueOf(false);
        Set<Map.Entry<Object, OPHisData[]>> entrySet = map.entrySet();
        for (Map.Entry<Object, OPHisData[]> entry : entrySet) {
            OPHisData[] datas = entry.getValue();
            if (flag == -1) {
                if (entry.getKey() instanceof String) {
                    flag = 1;
                } else if (entry.getKey() instanceof Integer) {
                    idFlag = Boolean.valueOf(true);
                    flag = 0;
                }
            }

            // The count in the request header is the total number of pages over all points, not
            // the number of points. For example, 200000 rows and 5 rows give 3 + 1 = 4.
            pointSize = (int) (pointSize + calcPageSize(datas.length).doubleValue());
        }


        if (cache) {
            // Bit 4 (value 4) is set on the key flag when cache is requested.
            flag |= 4;
        }

        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_MODIFY, OPNetConst.URL_OBJECT_HISTORY, flag, pointSize);
        // The entry set is iterated a second time; it must give the same order as in the count
        // pass, so the map must not change in between.
        for (Map.Entry<Object, OPHisData[]> entry : entrySet) {
            OPHisData[] datas = entry.getValue();

            Double runCount = calcPageSize(datas.length);

            for (int i = 0; i < runCount.intValue(); i++) {
                int length = 0;
                int offset = i * maxModifyHistorySize;
                // The last page takes whatever rows remain. For 200000 rows, pages start at 0,
                // 99990 and 199980, and the last page has 200000 - 199980 = 20 rows.
                if (runCount.doubleValue() - i == 1) {
                    length = datas.length - offset;
                } else {
                    length = maxModifyHistorySize;
                }

                if (idFlag.booleanValue()) {
                    this.out.writeInt(Integer.valueOf(entry.getKey().toString()).intValue());
                } else {
                    OPProtocolUtils.writeCString(this.out, entry.getKey().toString(), this.metaData.getEncoding());
                }

                // The type byte comes from the first record's template ID, so every record of one
                // point is sent with that type.
                this.out.writeByte(OPProtocolUtils.getTypeFromTemplateID(datas[0].getTemplateID()));

                // every page after the first also resends the last row of the previous page
                if (i != 0)
                    this.out.writeInt(length + 1);
                else {
                    this.out.writeInt(length);
                }

                for (int j = 0; j < length; j++) {
                    if ((i != 0) && (j == 0)) {
                        // The row just before this page's offset is written first. For example,
                        // page 1 of the 200000-row example sends row 99989 and then rows 99990
                        // onward.
                        datas[(j + offset - 1)].write(this.out);
                    }
                    datas[(j + offset)].write(this.out);
                }

            }

        }

        ConnectUtils.endRequest(this.out);

        int count = ConnectUtils.beginResponse(this.in);
        int[] rets = new int[count];
        for (int j = 0; j < count; j++) {
            rets[j] = this.in.readInt();
        }

        ConnectUtils.endResponse(this.in);

        return rets;
    }

    /**
     * Number of pages for a row count. It is 1.0 for up to 99990 rows (including 0); above that it
     * is the ceiling of the ratio, so 99991 rows give 2.0.
     */
    private Double calcPageSize(int rowSize) {
        Double runCount = 1.0D;
        if (rowSize > maxModifyHistorySize) {
            runCount = Double.valueOf(Math.ceil(Double.valueOf(rowSize).doubleValue() / Double.valueOf(maxModifyHistorySize).doubleValue()));
        }

        return runCount;
    }

    /**
     * Deletes history ranges always by point name. The range ends are millisecond values truncated
     * to whole int seconds, even when the server uses millisecond times. The reply holds one int
     * status per entry.
     */
    protected int[] deleteHistory(OPHisDeleteDelegate[] hiss) throws IOException {
        int size = hiss.length;
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_DELETE, OPNetConst.URL_OBJECT_HISTORY, OPNetConst.REQUEST_FLAG_NAME, size);
        for (OPHisDeleteDelegate his : hiss) {
            OPProtocolUtils.writeCString(this.out, his.getPoingName(), this.metaData.getEncoding());
            this.out.writeInt((int) (his.getFrom() / 1000L));
            this.out.writeInt((int) (his.getTo() / 1000L));
        }
        ConnectUtils.endRequest(this.out);
        int count = ConnectUtils.beginResponse(this.in);
        int[] rets = new int[count];
        for (int j = 0; j < count; j++) {
            rets[j] = this.in.readInt();
        }

        ConnectUtils.endResponse(this.in);

        return rets;
    }

    /**
     * Reads the static info of a point's children. Every reply entry is parsed as a record; a -1
     * template byte is not treated specially here.
     */
    protected OPStaticInfo[] selectChildStaticInfo(OPPrimeKey key) throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CHILDPOINT_STATIC_INFO, OPProtocolUtils.getPrimeKeyFlag(key), 1);

        OPProtocolUtils.writePrimeKeyFlag(this.out, key, this.metaData.getEncoding());
        ConnectUtils.endRequest(this.out);

        int count = ConnectUtils.beginResponse(this.in);

        OPStaticInfo[] infos = new OPStaticInfo[count];
        for (int j = 0; j < count; j++) {
            byte templateID = this.in.readByte();
            infos[j] = new OPStaticInfo();
            infos[j].read(this.in, this.metaData, templateID);
        }

        ConnectUtils.endResponse(this.in);

        return infos;
    }

    /**
     * Same child lookup, but addressed only by parent name and sent to
     * URL_CHILDPOINT_STATIC_INFO_S.
     */
    protected OPStaticInfo[] selectChildStaticInfoByZip(String parentName) throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CHILDPOINT_STATIC_INFO_S, OPNetConst.REQUEST_FLAG_NAME, 1);

        OPProtocolUtils.writeCString(this.out, parentName, this.metaData.getEncoding());

        ConnectUtils.endRequest(this.out);

        int count = ConnectUtils.beginResponse(this.in);

        OPStaticInfo[] infos = new OPStaticInfo[count];
        for (int j = 0; j < count; j++) {
            byte templateID = this.in.readByte();
            infos[j] = new OPStaticInfo();
            infos[j].read(this.in, this.metaData, templateID);
        }

        ConnectUtils.endResponse(this.in);

        return infos;
    }

    /**
     * Returns child IDs mapped to names. The names are decoded with the schema encoding, and a
     * repeated ID keeps the name read last.
     */
    protected Map<Integer, String> selectChildIDName(OPPrimeKey key) throws IOException {
        ConnectUtils.beginRequest(this.out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_CHILD_ID, OPProtocolUtils.getPrimeKeyFlag(key), 1);

        OPProtocolUtils.writePrimeKeyFlag(this.out, key, this.metaData.getEncoding());

        ConnectUtils.endRequest(this.out);

        int count = ConnectUtils.beginResponse(this.in);

        Map<Integer, String> map = new HashMap<Integer, String>();

        for (int i = 0; i < count; i++) {
            int id = this.in.readInt();
            String name = ReaderUtils.readUTF(this.in, this.metaData.getEncoding());

            map.put(Integer.valueOf(id), name);
        }

        ConnectUtils.endResponse(this.in);

        return map;
    }

    /**
     * Reads one point's records as repeated blocks: an int count followed by that many records,
     * until a count of 0 or less. For example, counts 3, 2, 0 yield 5 records. Each record is a
     * clone of bean, so the prototype's class decides how records are parsed. Any target other
     * than a List or Map is left untouched, and nothing more is read after the first count.
     */
    private void readOPHisData(Object datas, IOPCloneable bean, int templateID, boolean isMs) throws IOException {
        if ((datas instanceof List)) {
            List list = (List) datas;
            int num = 0;
            while ((num = this.in.readInt()) > 0) {
                for (int j = 0; j < num; j++) {
                    IOPCloneable temp = bean.clone();
                    temp.read(this.in, this.metaData, templateID, isMs);
                    list.add(temp);
                }

            }

        } else if ((datas instanceof Map)) {
            Map map = (Map) datas;
            int num = 0;
            while ((num = this.in.readInt()) > 0) {
                for (int j = 0; j < num; j++) {
                    IOPCloneable temp = bean.clone();
                    temp.read(this.in, this.metaData, templateID, isMs);
                    map.put(temp.getKey(), temp);
                }
            }
        }
    }

    /**
     * Reads exactly one block: a single int count and that many records, with no terminating
     * count. It suits one chunk of the archive reply. The count is consumed even when the target
     * is neither a List nor a Map.
     */
    private void readOPHisDataBatch(Object datas, IOPCloneable bean, int templateID, boolean isMs) throws IOException {
        int num = this.in.readInt();
        if ((datas instanceof List)) {
            List list = (List) datas;

            for (int j = 0; j < num; j++) {
                IOPCloneable temp = bean.clone();
                temp.read(this.in, this.metaData, templateID, isMs);
                list.add(temp);
            }

        } else if ((datas instanceof Map)) {
            Map map = (Map) datas;

            for (int j = 0; j < num; j++) {
                IOPCloneable temp = bean.clone();
                temp.read(this.in, this.metaData, templateID, isMs);
                map.put(temp.getKey(), temp);
            }
        }
    }
}
