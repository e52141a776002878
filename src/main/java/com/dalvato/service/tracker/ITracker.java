/*
 * Contract for a tracking backend: start it, feed page views and events, flush with dispatch,
 * stop; setParam configures it.
 */
package com.dalvato.service.tracker;

import java.util.Map;

public interface ITracker {
	public void start(Object a_Param);
	public void stop();
	public boolean dispatch();
	public void pageView(String a_Url);
	public void event(String a_Category, String a_Action, String a_Label, int a_Value);
	public boolean setParam(Map aParams);
}
