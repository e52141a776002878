package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;

public interface ILogsManager {

	void setConfiguration(Configuration configuration);

	void setUser(String userType, String user);

	void setRegion(String region);

	void logoutUser();

	void logEvent(Event event);

	void flush();

	void setRoamingEnabled(boolean state);

	void setLogEnabled(boolean enabled);

	void blockingLogUpload();
}
