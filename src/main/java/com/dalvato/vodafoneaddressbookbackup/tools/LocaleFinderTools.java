/*
 * Maps the mobile country code at the start of a SIM operator string to a locale string resource
 * id, with the UK resource as the fallback.
 */
package com.dalvato.vodafoneaddressbookbackup.tools;

import com.ixvoza.addressbook.R;

public class LocaleFinderTools {

	/**
	 * Reads the first three characters as the country code. For example, "26202" gives 262 and
	 * locale_Germany, while null or "20" leaves mcc at 0 and returns locale_UK.
	 */
	public static int getLocaleFromMCC(String aSimMccMnc) {
		int mcc = 0;
		// Requires more than three characters, so a bare "262" is not parsed and also falls back
		// to UK. A non-numeric prefix makes Integer.parseInt throw NumberFormatException.
		if (null != aSimMccMnc && aSimMccMnc.length() > 3) {
			mcc = Integer.parseInt(aSimMccMnc.substring(0, 3));
		}

		// The result for every country code not listed below, including the 0 left by a missing or
		// short input.
		int mLocale = R.string.locale_UK;
		switch (mcc) {
		case 505:
			mLocale = R.string.locale_Australia;
			break;
		case 272:
			mLocale = R.string.locale_Ireland;
			break;
		case 278:
			mLocale = R.string.locale_Malta;
			break;
		case 655:
			mLocale = R.string.locale_SouthAfrica;
			break;
		case 530:
			mLocale = R.string.locale_NewZealand;
			break;
		case 276:
			mLocale = R.string.locale_Albania;
			break;
		case 216:
			mLocale = R.string.locale_Hungary;
			break;
		case 274:
			mLocale = R.string.locale_Iceland;
			break;
		case 202:
			mLocale = R.string.locale_Greece;
			break;
		case 404:
			mLocale = R.string.locale_India;
			break;
		case 226:
			mLocale = R.string.locale_Romania;
			break;
		case 230:
			mLocale = R.string.locale_Czechoslovakia;
			break;
		case 219:
			mLocale = R.string.locale_Croatia;
			break;
		case 284:
			mLocale = R.string.locale_Bulgaria;
			break;
		case 222:
			mLocale = R.string.locale_Italy;
			break;
		case 214:
			mLocale = R.string.locale_Spain;
			break;
		case 262:
			mLocale = R.string.locale_Germany;
			break;
		case 268:
			mLocale = R.string.locale_Portugal;
			break;
		case 286:
			mLocale = R.string.locale_Turkey;
			break;
		case 204:
			mLocale= R.string.locale_Netherland;
			break;
		// 234 maps to the same resource as the default, so listing it does not change the result.
		case 234:
			mLocale = R.string.locale_UK;
			break;
		case 232:
			mLocale = R.string.locale_Austria;
			break;
		}
		return mLocale;
	}
}
