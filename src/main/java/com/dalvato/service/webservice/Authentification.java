/*
 * Mutable holder for a call's login, password and mode, filled in by
 * GenericCall.setAuthentification.
 */
package com.dalvato.service.webservice;

public class Authentification {
	public String _login = null;
	public String _password = null;
	public int _mode = 0;
}
