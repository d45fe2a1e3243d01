/*
 * Base for server-backed objects whose identity, name and description are read from and written to
 * named fields of the inherited block. Data access, refresh and data creation all go through the
 * inherited server. setStaticInfo replaces both the field template and the byte content.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.OPStaticInfo;
import com.pellevel.net.oo.OPData;
import com.pellevel.net.oo.OPDatabaseMetadata;
import com.pellevel.net.oo.OPException;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.oo.OPObject;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.util.Objects;

public abstract class OPObjectImpl extends OPBlockImpl implements OPObject {
	@Override
	public String getDescription() {
		return this.getValueString("ED");
	}

	@Override
	public Integer getID() {
		return this.getValueInt("ID");
	}

	@Override
	public String getName() {
		return this.getValueString("PN");
	}

	@Override
	public void setDescription(String ed) {
		this.putValue("ED", ed);
	}

	@Override
	public OPData getData() {
		String globalName = this.getGlobalName();
		return this.server.getData(globalName);
	}

	@Override
	public void refresh() throws OPException {
		this.server.refresh(this);
	}

	@Override
	public OPData createData() {
		OPDataImpl opdata = new OPDataImpl();

		// Resolves the dynamic-style metadata for the same template ID, then allocates a
		// zero-filled buffer of its total length as the new data's content.
		int templateID = this.getMetadata().getID();
		OPDatabaseMetadata scheme = this.server.getDatabaseMetadata();
		OPMetadata metadata = scheme.getMetadata(templateID, OPMetadata.STYLE_DYNAMIC);

		opdata.setServer(this.server);
		opdata.setMetadata(metadata);
		opdata.setBytes(new byte[metadata.getTotalLength()]);

		return opdata;
	}

	@Override
	public String getGlobalName() {
		return null;
	}

	public OPObject getParent() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof OPObject) {
			OPObject other = (OPObject) obj;
			int otherID = other.getID();
			int id = this.getID();

			String otherName = other.getName();
			String name = this.getName();
			// Objects count as equal when either the IDs match or the names match; Objects.equals
			// treats two null names as equal.
			return otherID == id || Objects.equals(otherName, name);
		} else {
			return false;
		}
	}

	public void setStaticInfo(OPStaticInfo info) {
		OPSchemeNodeTemplate template = info.getFieldTemp();
		this.fieldTemp = template;
		this.bytes = info.getBytes();
	}
}
