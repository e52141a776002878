package com.dalvato.contact;

public class HashUtils
{

	/**
	 * Combines the hash of a string into an existing hash (-1 means no hash yet).
	 */
	public static int createHash(int a_Hashcode, String a_Temp)
	{
		if((a_Hashcode == -1) && (a_Temp != null))
			a_Hashcode = a_Temp.hashCode();
		else if (a_Temp == null)
			a_Hashcode = combineHash(a_Hashcode, -1);
		else
			a_Hashcode = combineHash(a_Hashcode, a_Temp.hashCode());

    	return a_Hashcode;
	}

	/**
	 * Mixes the bytes of two values into one hash.
	 */
	public static final int combineHash(int x, int y)
	{
	    int rc = 0;
	    for (int i = 7 ; i >= 0 ; i--)
	    {
			if (i == 4) x = y;
			rc = rc * 21 + (char) x;
			x >>>= 8;
	    }
	    return rc;
	}
}
