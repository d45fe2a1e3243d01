/*
 * Adapts a scheme-level database description to the OPDatabaseMetadata interface. Each call reads
 * the wrapped template and returns new objects: metadata built from a dynamic or static node
 * template, or version objects copied from the template's version parts. setTemplate must run
 * before any getter, because every getter except getEncoding reads the template.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.common.Version;
import com.pellevel.net.oo.OPDatabaseMetadata;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.oo.OPVersion;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.util.Date;

public class OPDatabaseMetadataImpl
	implements OPDatabaseMetadata
{
	OPDataBaseMetaData dbtemplate;
	
	public OPDataBaseMetaData getTemplate()
	{
		return this.dbtemplate;
	}
	public void setTemplate(OPDataBaseMetaData dbtemplate)
	{
		this.dbtemplate = dbtemplate;
	}
	@Override
	public Date getLastModifyDate() {
		return this.dbtemplate.getLastMofityDate();
	}
	@Override
	public OPMetadata getMetadata(int id, int style) {
		// style 0 selects the dynamic template, anything else the static one
		if(style == OPMetadata.STYLE_DYNAMIC)
		{
			// An id with no template of that style yields null rather than empty metadata.
			OPSchemeNodeTemplate template = this.dbtemplate.getDynamic(id);
			if(template == null)
			{
				return null;
			}
			OPMetadataImpl metadata = new OPMetadataImpl();
			metadata.setTemplate(template);
			return metadata;
		}
		OPSchemeNodeTemplate template = this.dbtemplate.getStatic(id);
		if(template == null)
		{
			return null;
		}
		OPMetadataImpl metadata = new OPMetadataImpl();
		metadata.setTemplate(template);
		return metadata;
	}
	@Override
	public OPVersion getProtocolVersion() {
		// Each call copies major, minor, reserve and revisor into a new OPVersionImpl, so callers
		// can change the result without touching the template.
		Version version = this.dbtemplate.getCommProtocolVersion();
		OPVersionImpl opversion = new OPVersionImpl();
		opversion.setMajor(version.getMajor());
		opversion.setMinor(version.getMinor());
		opversion.setReserve(version.getReserve());
		opversion.setRevisor(version.getRevisor());
		return opversion;
	}
	@Override
	public OPVersion getDatabaseVersion() {
		Version version = this.dbtemplate.getSchemeVersion();
		OPVersionImpl opversion = new OPVersionImpl();
		opversion.setMajor(version.getMajor());
		opversion.setMinor(version.getMinor());
		opversion.setReserve(version.getReserve());
		opversion.setRevisor(version.getRevisor());
		return opversion;
	}
	@Override
	public String getEncoding() {
		// The encoding is a fixed constant, whatever the template holds.
		return "GB2312";
	}
}
