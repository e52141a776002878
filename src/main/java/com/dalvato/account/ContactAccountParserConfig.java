/*
 * Reads contact account descriptions from an XML resource or asset into a list, which
 * ContactAccountAccess20 later applies to the account order. Each account element becomes a
 * ContactAccount built by parseContactAccount from its attributes. The account is created at the
 * start tag and appended at the end tag, with _currentContactAccountComponent carrying it between
 * the two events. Every loadAndParse call appends to the same list, and this class never clears
 * it.
 */
package com.dalvato.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactAccountParserConfig {
	private static final String TAG = ContactAccountParserConfig.class.getSimpleName() + " - ";

	/**
	 * Accumulated entries, returned as is by getContactAccountComponents, so callers see and share
	 * this very list.
	 */
	protected List<ContactAccount> _contactaccount = new ArrayList<ContactAccount>();
	/**
	 * Entry built at an account start tag, waiting to be appended at its end tag.
	 */
	protected ContactAccount _currentContactAccountComponent;


	public void loadAndParse(Context a_Context)
	{
		loadAndParse(a_Context, R.xml.account );
	}

	public void loadAndParse(Context a_Context, int a_XmlResourceId)
	{
		// A resource id of 0 parses nothing.
		if(a_XmlResourceId != 0){
			XmlResourceParser parser = a_Context.getResources().getXml(a_XmlResourceId);
			loadAndParse(a_Context, parser);
		}
	}

	public void loadAndParse(Context a_Context, String a_XmlResourceName)
	{
		if(TextUtils.isEmpty(a_XmlResourceName)){
			if(AppConfig.DEBUG)
			{
				Log.e("VODAFONEBACKUP_SRV", TAG + "loadAndParse - a_XmlResourceName EMPTY");
			}
		}
		else{
			try {
				// A missing asset raises IOException, which is only logged in debug builds.
				XmlResourceParser parser  = a_Context.getAssets().openXmlResourceParser(a_XmlResourceName);
				loadAndParse(a_Context, parser);			
			} catch (IOException e){
				if(AppConfig.DEBUG)
				{
					Log.d("VODAFONEBACKUP_SRV", TAG + "loadAndParse - " + a_XmlResourceName + " not found");
				}
			}
		}
	}
	
	private void loadAndParse(Context a_Context, XmlResourceParser a_Parser)
	{
		try
		{
			// An IO or XML error ends the loop early, but entries appended before it stay in the
			// list.
			for (int eventType = a_Parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = a_Parser.next())
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_DOCUMENT:
					{
						break;
					}

					case XmlPullParser.START_TAG:
					{
						if (a_Parser.getName().equalsIgnoreCase("account"))
						{
							_currentContactAccountComponent = parseContactAccount(a_Context, a_Parser );
						}
						
						break;
					}

					case XmlPullParser.END_TAG:
					{
						if (a_Parser.getName().equalsIgnoreCase("account"))
						{
							_contactaccount.add( _currentContactAccountComponent );
							_currentContactAccountComponent = null;
						}
						
						break;
					}
				}
			}
		}
		catch (IOException ex)
		{
			Log.e("VODAFONEBACKUP", "loadAndParse", ex);
		}
		catch (XmlPullParserException ex)
		{
			Log.e("VODAFONEBACKUP", "loadAndParse", ex);
		}
		
	}

	public List<ContactAccount> getContactAccountComponents()
	{
		return _contactaccount;
	}

	public static ContactAccount parseContactAccount(Context a_Context, XmlResourceParser a_Parser)
	{
 	  ContactAccount oContactAccountComponent = ContactAccountFactory.createEmpty (a_Context);
 	  // account name hidden by default
 	  oContactAccountComponent.setNameVisible(false);
		// Attribute names match ignoring case, unknown attributes are ignored, and a repeated
		// attribute keeps its last value.
		for(int i = 0; i < a_Parser.getAttributeCount(); i++)
		{
			String paramName = a_Parser.getAttributeName(i);

			if(paramName.equalsIgnoreCase("displayname"))
			{
				String tmp = a_Parser.getAttributeValue(i);
				// An empty displayname falls back to the phone_account_name string resource.
				if(!TextUtils.isEmpty(tmp)){
					oContactAccountComponent.displayLabel = tmp;
				}else{
					oContactAccountComponent.displayLabel = a_Context.getResources().getString(R.string.phone_account_name);
				}
			}
			else if(paramName.equalsIgnoreCase("icon"))
			{
				String tmp = a_Parser.getAttributeValue(i);
				int resID = -1;
				if(!TextUtils.isEmpty(tmp))
				{
					// getIdentifier returns 0 for an unknown name, so resID stays at or below zero
					// and the icon_phone default is used.
					resID = a_Context.getResources().getIdentifier(tmp,"drawable", a_Context.getPackageName());
				}
				if(resID > 0)
				{
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(resID);
				}
				else
				{
					//icone drawable par defaut
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(R.drawable.icon_phone);
				}
			}
			else if(paramName.equalsIgnoreCase("name"))
			{
				oContactAccountComponent.name = a_Parser.getAttributeValue(i);
			}
			else if(paramName.equalsIgnoreCase("type"))
			{
				oContactAccountComponent.type = a_Parser.getAttributeValue(i);
			}
			else if(paramName.equalsIgnoreCase("manufacturer"))
			{
				oContactAccountComponent._manufacturer = a_Parser.getAttributeValue(i);
			}
			else if(paramName.equalsIgnoreCase("model"))
			{
				oContactAccountComponent._model = a_Parser.getAttributeValue(i);
			}
			else if(paramName.equalsIgnoreCase("hidden"))
			{
				// Boolean.parseBoolean gives true only for "true" ignoring case; any other value
				// gives false.
				oContactAccountComponent.hidden = Boolean.parseBoolean(a_Parser.getAttributeValue(i));
			}
		}

		return oContactAccountComponent;
	}
}
