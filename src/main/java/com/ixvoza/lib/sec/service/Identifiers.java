package com.ixvoza.lib.sec.service;

/**
 * The device, install, SIM and roaming identification sent with each request.
 */
public final class Identifiers {

	private final String mDevice;
	private final String mInstall;
	private final String mSim;
	private final String mRoaming;

	public Identifiers(String device, String install, String sim, String roaming) {
		mDevice = device;
		mInstall = install;
		mSim = sim;
		mRoaming = roaming;
	}

	public String getDevice() {
		return mDevice;
	}

	public String getInstall() {
		return mInstall;
	}

	public String getSim() {
		return mSim;
	}

	public String getRoaming() {
		return mRoaming;
	}
}
