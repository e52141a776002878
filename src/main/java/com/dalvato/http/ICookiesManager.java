/*
 * Declares cookie handling for HTTP connections: saving and restoring cookies through a Context,
 * moving them to or from a connection given as Object, and editing them by URL.
 */
package com.dalvato.http;

import android.content.Context;

public interface ICookiesManager 
{
	public void	serializeCookies(Context a_Context);
	public void	deserializeCookies(Context a_Context);
	
	public void	setCookies(Context a_Context, Object a_Connection);
	public void	getCookies(Context a_Context, Object a_Connection);
	
	public void	addCookie(Context a_Context, String a_Url, String a_Name, String a_Value);
	public boolean	removeCookie(Context a_Context, String a_Url);
	public void	removeAllCookies(Context a_Context, Object a_Connection);
}
