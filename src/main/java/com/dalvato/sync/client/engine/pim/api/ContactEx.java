package com.dalvato.sync.client.engine.pim.api;

/**
 * Extention of contact class
 * 
 * 
 */
public class ContactEx {
	
	/**
	 * Tags field
	 */
	public static final int TAGS = 1210;

	/**
	 * Tag sub field / value
	 */
	public static final int TAG_VALUE = 1201;
	/**
	 * Tag sub field / date
	 */
	public static final int TAG_DATE = 1202;
	/**
	 * Tag sub field / provider
	 */
	public static final int TAG_PROVIDER = 1203;

	/**
	 * x-TmoLinking-TmoGroup-Number
	 */
	public static final int TMO_GROUP_NUMBER = 1205;
	/**
	 * Sub fields of TMO_GROUP_NUMBER follow it in sequence.
	 */
	public static final int NUMBER_GRP_ID = 1206;
	public static final int NUMBER_MYF_ID = 1207;
	public static final int NUMBER_VALUE = 1208;
	/**
	 * x-TmoLinking-TmoGroup-PresenceStatus
	 */
	public static final int TMO_GROUP_STATUS = 1209;
	/**
	 * This value is the same as TAGS, so the two cannot be told apart by number alone.
	 */
	public static final int STATUS_GRP_ID = 1210;
	public static final int STATUS_MYF_ID = 1211;
	public static final int STATUS_VALUE = 1212;
	/**
	 * x-TmoLinking-TmoGroup-ChangedNotification
	 */
	public static final int TMO_GROUP_CHANGE = 1213;
	/**
	 * CHANGE_GRP_ID and CHANGE_MYF_ID equal LINKING_STATUS and USER_ID.
	 */
	public static final int CHANGE_GRP_ID = 1214;
	public static final int CHANGE_MYF_ID = 1215;
	public static final int CHANGE_VALUE = 1216;
	/**
	 * x-TmoLinking-TmoGroup-UIPosition
	 */
	public static final int TMO_GROUP_UIPOS = 1217;
	/**
	 * UIPOS_VALUE and X_ADDR share the value 1220.
	 */
	public static final int UIPOS_GRP_ID = 1218;
	public static final int UIPOS_MYF_ID = 1219;
	public static final int UIPOS_VALUE = 1220;
	/**
	 * Address list
	 * 
	 */
	public static final int X_ADDR = 1220;
	/**
	 * Profile friend field
	 * 
	 */
	public static final int X_PROFILE_FRIEND = 5010;
	
	/**
	 * Social network friend field
	 * 
	 */
	public static final int X_SN_FRIEND = 5000;
	
	/**
	 * Label
	 * 
	 */
	public static final int X_LABEL = 1400;
	
	/**
	 * Ablabel
	 * 
	 */
	public static final int X_ABLABEL = 1401;
	
	/**
	 * Category
	 * 
	 */
	public static final int CATEGORY = 1300;
	
	/**
	 * Favorite
	 * 
	 */
	public static final int X_FAVORITE = 1315;
	
	/**
	 * X-UID
	 * 
	 */
	public static final int X_UID = 5020;
	/**
	 * Name used as text for the X_UID field.
	 */
	public static final String X_UID_NAME = "UID";
	
	/**
	 * X-ON-FAVORITE
	 */
	public static final int X_ON_FAVORITE = 1235;
	
	/**
	 * X-EMAIL with TMO Tag
	 */
	public static final int X_EMAIL = 1226;
	/**
	 * X-IM with TMO Tag
	 */
	public static final int X_IM = 1227;
	
	/**
	 * X-TEL with TMO Tag
	 */
	public static final int X_TEL = 1225;
	
	/**
	 * X-SERVER-REV with TMO Tag
	 */
	public static final int X_SERVER_REV = 1230;

	// My favorites
	public static final int MYFAVES_ID = 1001;
	/**
	 * My favorites fields are numbered in sequence starting at MYFAVES_ID.
	 */
	public static final int MYFAVES_UI_POSITION = 1002;
	public static final int MYFAVES_UI_POSITION_DATE = 1003;
	public static final int MYFAVES_PHONE_NUMBER = 1004;
	public static final int MYFAVES_LOCAL_ICON = 1005;
	public static final int MYFAVES_LOCAL_ICON_DATE = 1006;
	public static final int MYFAVES_BILL_ID = 1007;
	public static final int MYFAVES_NAME = 1008;
	public static final int MYFAVES_LOCAL_ICON_FILENAME = 1009;

	// Basic information

	/**
	 * CONTACT POINT(grp)
	 * Basic information
	 */
	public static final int CONTACT_POINT = 1200;

	/**
	 * CONTACT POINT TEL(sub fields) 
	 * Basic information
	 */
	public static final int CONTACT_POINT_TEL = 1201;

	/**
	 * CONTACT POINT EMAIL(sub fields)
	 * Basic information
	 */
	public static final int CONTACT_POINT_EMAIL = 1202;
	
	/**
	 * CONTACT POINT IM (sub fields)
	 */
	public static final int CONTACT_POINT_IM = 1203;
		
	// Communities
	/**
	 * IM (tmo)
	 * Communities
	 */
	public static final int IM = 1100;
	
	/**
	 * Linked tags
	 */
	public static final int TAGS_LINKED = 1211;
	
	/**
	 * Misc.
	 */
	
	/**
	 * Linking Status
	 */
	public static final int LINKING_STATUS = 1216;
	
	/**
	 * Same value as CHANGE_MYF_ID.
	 */
	public static final int USER_ID = 1215;
	/**
	 *Version number of a PIMElement 
	 */
	public static final int REVISION = 5100;
	
	// --- Additional PIM fields ---
	/**
	 * Starting index for additional fields constants, this value is the same as
	 * the field X_SN_FRIEND defined above.
	 */
	public static final int X_ADDITIONAL_PIM_START = 5000;
	
	// --- Additional PIM constants ----------------------------------------------
	
	/**
	 * Instant messaging protocol attributes
	 */
	public static final int IM_ATTR_NETMEETING = 0x80000000; // 2^31
	/**
	 * Protocol flags use only bits 20 to 31, which are the bits kept by IM_PROTOCOL_MASK, so they
	 * can share one int with lower attribute bits.
	 */
	public static final int IM_ATTR_SSIP = 0x1000000; // 2^24
	public static final int IM_ATTR_AIM = 0x100000; // 2^20
	public static final int IM_ATTR_ICQ = 0x200000; // 2^21
	public static final int IM_ATTR_JABBER = 0x400000; // 2^22
	public static final int IM_ATTR_MSN = 0x800000; // 2^23
	public static final int IM_ATTR_WVILLAGE = 0x2000000; // 2^25
	public static final int IM_ATTR_YAHOO = 0x4000000; // 2^26
	public static final int IM_ATTR_OTHER = 0x8000000; // 2^27
	public static final int IM_ATTR_GOOGLE_TALK = 0x10000000; // 2^28
	public static final int IM_ATTR_SKYPE = 0x40000000; // 2^30
	public static final int IM_ATTR_QQ = 0x20000000; // 2^29
	/**
	 * Keeps bits 20 to 31, the protocol part of an attribute value.
	 */
	public static final int IM_PROTOCOL_MASK = 0xFFF00000;
	
}
