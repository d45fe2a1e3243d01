/*
 * A four-part version number with a compatibility check against another version.
 */
package com.pellevel.net.oo;

public interface OPVersion
{
	int getRevisor();

	int getMajor();

	int getMinor();

	int getReserve();

	boolean isCompatibility(OPVersion o);
}
