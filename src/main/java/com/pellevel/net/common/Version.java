package com.pellevel.net.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class Version implements Serializable {
	private static final long serialVersionUID = 2992870273382787366L;

	private int reserve;
	private int major;
	private int minor;
	private int revisor;

	public Version() {
	}

	/**
	 * @param reserve
	 *            int
	 * @param major
	 *            int
	 * @param minor
	 *            int
	 * @param revisor
	 *            int
	 */
	public Version(int reserve, int major, int minor, int revisor) {
		this.reserve = reserve;
		this.major = major;
		this.minor = minor;
		this.revisor = revisor;
	}

	public void read(DataInputStream in) throws IOException {
		// Four bytes are read in order as signed values, so any byte above 127 comes out negative.
		reserve = in.readByte();
		major = in.readByte();
		minor = in.readByte();
		revisor = in.readByte();
	}

	public String toString() {
		return reserve + "." + major + "." + minor + "." + revisor;
	}

	/**
	 * @return the reserve
	 */
	public int getReserve() {
		return reserve;
	}

	/**
	 * @return the major
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * @return the minor
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * @return the revisor
	 */
	public int getRevisor() {
		return revisor;
	}

	/*
	 * major, minor and revisor packed into the low three bytes; reserve is not included
	 */
	public int getValue() {
		return (major << 16) + (minor << 8) + (revisor);
	}

}
