/*
 * Holds one constant version code for the components and has no other state or behavior.
 */
package com.dalvato.service;

public class BComponentsVersion {
	public static final int VERSION_CODE  = 300;
}
