/*
 * Reads an XML resource of activity elements into an ordered list of TActivityComponentClass
 * records with an XML pull parser. An activity start tag creates a new record, and its attributes
 * fill the record's fields. Parameter elements that appear before the matching end tag add
 * name/value pairs to that record. The closing activity tag appends the record to _activities.
 * FactorySequencerActivity uses the list position of each record as its step number, and
 * canLaunchActivity lets it skip steps that need a newer platform.
 */
package com.dalvato.activity_ex;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import com.ixvoza.addressbook.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ActivityParserConfig Xml parser. Get all the config services from the XML ressources.
 */
public class ActivityParserConfig 
{
	/**
	 * Compnent activity structure
	 *
	 */
	public static class TActivityComponentClass
	{
		/**
		 * Kept as text; FactorySequencerActivity parses it as an integer and uses it as this
		 * record's list position when stepping forward, so it must be a decimal number.
		 */
		public String _id;
		/**
		 * Stays null when the named class, or the class a factory names, cannot be found, because
		 * ClassNotFoundException is swallowed during parsing.
		 */
		public Class _class;
		/**
		 * Filled from nested parameter elements and keyed by their name attribute; a repeated name
		 * keeps the last value.
		 */
		public Map<String, String> _parameters;
		protected int _sdkminversion;
		/**
		 * Resource names rather than ids: the sequencer resolves _background as a drawable and
		 * _text as a string with getIdentifier.
		 */
		public String _background;
		/**
		 * The next targets hold list positions as text; a missing or empty value makes the
		 * sequencer advance by one from _id.
		 */
		public String _next;
		public String _next2;
		public String _next3;
		public String _next4;
		public String _next5;
		public String _prev2; 
		/**
		 * Empty or missing steps back one position, "-1" cancels the whole sequence, and any other
		 * value is parsed as a list position.
		 */
		public String _prev;
		public String _text;
		/**
		 * Passed on to the launched activity as strings without parsing.
		 */
		public String _indexdisplay;
		public String _nbslide;
	   
		public TActivityComponentClass()
	    {
			// -1 means no minimum, so canLaunchActivity passes until an sdkmin attribute sets a
			// positive value.
			_sdkminversion = -1;
			_parameters = new HashMap<String,String>();
	    }
	  	
	   /**
	    * Compatiblity android version
	    * @return boolean
	    */
		public boolean canLaunchActivity()
		{
			boolean bReturn = true;
			
			// Only a positive minimum is checked. For example, sdkmin 11 on a device reporting SDK
			// 10 gives false, and the sequencer then skips this record when moving forward.
			if (_sdkminversion > 0)
			{
				// Build.VERSION.SDK is the platform level as a string, so it is parsed before the
				// comparison.
				int iSdkVersion = Integer.parseInt(Build.VERSION.SDK);
				bReturn = (iSdkVersion >= _sdkminversion);	
			}
			
			return bReturn;
		}
    }

	/** @hide 
	 *  @internal */
	private static final String TAG_NAME = "activity";
	
	/** @hide 
	 *  @internal */
	private static final int TAG_ACTIVITY = 1;
	
	/** @hide 
	 *  @internal */
	private static final int TAG_UNKNOWN = 0;
	
	/** @hide 
	 *  @internal */
	private static final String ATTRIBUTE_ID = "id";
	
	/** @hide 
	 *  @internal */
	private static final String ATTRIBUTE_CLASS = "class";
	
	/** @hide 
	 *  @internal */
	private static final String ATTRIBUTE_CLASS_FACTORY = "classFactory";
	
	/** @hide 
	 *  @internal */
	private static final String ATTRIBUTE_SDKMIN = "sdkmin";
	
	/** ATTRIBUTE BACKGROUND 
	 *  @internal */
	private static final String ATTRIBUTE_BACKGROUND = "background";
	
	 /** ATTRIBUTE NEXT 
	 * @hide */
	private static final String ATTRIBUTE_NEXT = "next";
	
	/** ATTRIBUTE NEXT2 
	 * @hide */
	private static final String ATTRIBUTE_NEXT2= "next2";
	
	/** ATTRIBUTE NEXT3 
	 * @hide */
	private static final String ATTRIBUTE_NEXT3= "next3";
	
	/** ATTRIBUTE NEXT4 
	 * @hide */
	private static final String ATTRIBUTE_NEXT4= "next4";
	
	/** ATTRIBUTE NEXT5 
	 * @hide */
	private static final String ATTRIBUTE_NEXT5= "next5";
	
	/** ATTRIBUTE PREV 
	 * @hide */
	private static final String ATTRIBUTE_PREV= "prev";
	
	/** ATTRIBUTE PARAMETER 
	 * @hide */
	private static final String ATTRIBUTE_PARAMETER= "parameter";
	
	/** ATTRIBUTE TEXT
	 * @hide */
	private static final String ATTRIBUTE_TEXT = "text";
	
	/** ATTRIBUTE INDEX DISPLAY 
	 * @hide */
	private static final String ATTRIBUTE_INDEX_DISPLAY = "indexDisplay";
	
	/** ATTRIBUTE NB SLIDE
	 * @hide */
	private static final String ATTRIBUTE_NB_SLIDE = "nbSlide";
	
	
	/** @hide 
	 *  @internal */
	protected int _currentTag;
	
	/** @hide 
	 *  @internal */
	protected List<TActivityComponentClass> _activities = new ArrayList<TActivityComponentClass>();
	
	/** @hide 
	 *  @internal */
	protected TActivityComponentClass _currentActivityComponent;
	
	/**
	 * Load and parse the xml config file
	 * @param a_Ressources
	 */
	public void loadAndParse(Resources a_Ressources)
	{
		// Uses the default activityfactory XML resource; the overload below takes any XML resource
		// id.
		loadAndParse(a_Ressources, R.xml.activityfactory);
	}
	
	/**
	 * Config Activity
	 * @hide 
	 * @internal
	 * @param a_Ressources a_RessourceFile
	 */
	public void loadAndParse(Resources a_Ressources, int a_RessourceFile)
	{
		int iEvent = 0;
		// Every call appends to the same _activities list, so parsing two files with one instance
		// concatenates their records.
		XmlResourceParser oParser = a_Ressources.getXml(a_RessourceFile);

		try {			
			iEvent = oParser.getEventType();
			while (iEvent != XmlResourceParser.END_DOCUMENT) 
			{ 
				if (iEvent != XmlResourceParser.START_DOCUMENT)
				{
					if (iEvent == XmlResourceParser.START_TAG) 
					{
						// Activity attribute names are matched ignoring case. Unknown attributes
						// are skipped, and a repeated attribute keeps the later value.
						if (oParser.getName().equalsIgnoreCase(TAG_NAME)) 
						{
							_currentTag = TAG_ACTIVITY;
							// Any record still open because its end tag was never seen is dropped
							// here and replaced.
							_currentActivityComponent = new TActivityComponentClass();

							for (int i=0; i< oParser.getAttributeCount(); i++) 
							{
								String sParamName = oParser.getAttributeName(i);
								
								if (sParamName.equalsIgnoreCase(ATTRIBUTE_ID))
								{
									_currentActivityComponent._id = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_CLASS)) 
								{
									try {
										// A class that cannot be found leaves _class as it was,
										// which is null unless classFactory already set it.
										_currentActivityComponent._class = Class.forName(oParser.getAttributeValue(i));
									} catch (ClassNotFoundException e) {
									}
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_CLASS_FACTORY)) 
								{
									try {
										// Create the class factory
										Class oClass = Class.forName(oParser.getAttributeValue(i));
										// The factory class needs a public no-argument
										// constructor. The class it names becomes _class, so
										// whichever of class and classFactory comes later on the
										// tag wins, unless its lookup fails.
										IClassFactory oIClassFactory = (IClassFactory)oClass.newInstance();
										
										// Establish a correspodance between the factory and the activity
										_currentActivityComponent._class = Class.forName(oIClassFactory.getClassName());
										
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InstantiationException e) {
										e.printStackTrace();
									} catch (ClassNotFoundException e) {
									}
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_SDKMIN))
								{
									// -1 is also the fallback passed to the parser, which keeps
									// the no-minimum meaning.
									_currentActivityComponent._sdkminversion = oParser.getAttributeIntValue(i,-1);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_BACKGROUND)) 
								{
									_currentActivityComponent._background = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_NEXT))
								{
									_currentActivityComponent._next = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_NEXT2))
								{
									_currentActivityComponent._next2 = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_NEXT3))
								{
									_currentActivityComponent._next3 = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_NEXT4))
								{
									_currentActivityComponent._next4 = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_NEXT5))
								{
									_currentActivityComponent._next5 = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_PREV))
								{
									_currentActivityComponent._prev = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_TEXT))
								{
									_currentActivityComponent._text = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_INDEX_DISPLAY))
								{
									_currentActivityComponent._indexdisplay = oParser.getAttributeValue(i);
								}
								else if (sParamName.equalsIgnoreCase(ATTRIBUTE_NB_SLIDE))
								{
									_currentActivityComponent._nbslide = oParser.getAttributeValue(i);
								}
							}
						}
						
						// Parameter elements count only between an activity start tag and its end
						// tag (_currentTag == TAG_ACTIVITY), and only when they carry attributes.
						// Their name and value attributes are matched case-sensitively, unlike the
						// activity attributes.
						if ((oParser.getAttributeCount() > 0) && (oParser.getName().equalsIgnoreCase(ATTRIBUTE_PARAMETER)))
						{
							if (_currentTag == TAG_ACTIVITY)
							{
								String sName = null, sValue = null;
								
								for (int i=0; i< oParser.getAttributeCount(); i++) 
								{
									String sTemp = oParser.getAttributeName(i);
									
									if (sTemp.equals("name")) {
										sName = oParser.getAttributeValue(i);
									} else if (sTemp.equals("value")) { 
										sValue = oParser.getAttributeValue(i);
									}  
								}
								
								// A parameter that lacks either the name or the value attribute is
								// ignored.
								if (sName != null && sValue != null) {
									_currentActivityComponent._parameters.put(sName, sValue);
								}
							}
						}
					}
					else
					{
						if (iEvent == XmlResourceParser.END_TAG)
						{
							// Only the closing activity tag commits the record. A document that
							// ends or fails before that tag leaves the record out of the list.
							if (oParser.getName().equalsIgnoreCase(TAG_NAME))
							{
								_activities. add(_currentActivityComponent);
								// Resetting the state means parameter elements after this point
								// are ignored until the next activity tag.
								_currentTag = TAG_UNKNOWN;
								_currentActivityComponent = null;
							}
						}
					}
				}
				// Advances to the next event; the loop stops at END_DOCUMENT.
				iEvent = oParser.next();
			}
		} catch (IOException e) {
			// An I/O or XML error stops parsing but keeps every record already committed, so the
			// list may be partial.
			Log.e("VODAFONEBACKUP", "SyncConfig", e);
		} catch (XmlPullParserException ep) {
			Log.e("VODAFONEBACKUP", "SyncConfig", ep);
		}		
	}
	
	/**
	 * Return the service components
	 * @return List<TActivityComponentClass>
	 */
	public List<TActivityComponentClass> getServiceComponents()
	{
		// Returns the field itself, not a copy; the sequencer indexes into it directly.
		return _activities;
	}
}
