/*
 * Runs a configured sequence of activities, for example a wizard. It loads the list of steps from
 * XML through ActivityParserConfig and starts each step for a result. The result code each step
 * returns selects the next move: forward along next..next5, back along prev, or finishing the
 * whole sequence. Moving forward skips steps whose platform minimum is not met and ends the
 * sequence once the position runs past the list. mCurrentPosition and mCurrentActivity are the
 * shared cursor; the position is saved across recreation, and mCurrentActivity is restored from
 * it.
 */
package com.dalvato.activity_ex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.UITools;

import java.util.List;

/**
 * Sequencer activity
 */
public class FactorySequencerActivity extends Activity
{
	private static final String TAG = "FactorySequencerActivity - ";
	
	public static final String XML_RESSOURCE_ID = "xmlressourceid";
	
	/**
	 * Every step is started with this same request code, so onActivityResult branches on
	 * resultCode alone.
	 */
	private static final int REQUEST_CODE = 0;
	/**
	 * Result codes a step returns to pick the route. They start at 1, so they don't clash with
	 * RESULT_OK (-1) or RESULT_CANCELED (0), which the switch also handles.
	 */
	public  static final int REQUEST_FACTORY_DONE = 1;
	public  static final int REQUEST_NEXT = 2;
	public  static final int REQUEST_PREV = 3;
	public  static final int REQUEST_NEXT2 = 4;
	public  static final int REQUEST_NEXT3 = 5;
	public  static final int REQUEST_FACTORY_CANCEL = 6;
	public  static final int REQUEST_NEXT4 = 7;
	public  static final int REQUEST_NEXT5 = 8;
	public  static final int REQUEST_PIN_REQUEST = 9;
	
	public final static String CHECK_DATA_COUNT = "checkdatacount";
	
	private List<ActivityParserConfig.TActivityComponentClass> mActivityClasses;
	private ActivityParserConfig.TActivityComponentClass mCurrentActivity;
	
	/**
	 * Index into mActivityClasses of the step shown now.
	 */
	public int mCurrentPosition = 0;
	
	/// Activity service parameters //////
	public static final String ID = "id";
	/**
	 * Extra keys put on each step's intent. The keys timeout, url, file and title are also looked
	 * up in the record's parameter map.
	 */
	public static final String TIMEOUT = "timeout";
	public static final String BACKGROUND = "background";
	public static final String URL = "url";
	public static final String FILE = "file";
	public static final String NB_SLIDE = "nbslide";
	public static final String INDEX_DISPLAY = "indexdisplay";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String PARAM_VALUE = "value";
	
	
	/** @hide 
	 * @internal */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "onCreate");
	    super.onCreate(savedInstanceState);
	    
	    // The config is reloaded on every creation, including after recreation, before
	    // onRestoreInstanceState reads from it.
	    mActivityClasses = loadConfig();
	    
	    // Only a fresh start launches step 0. After recreation, the position comes from
	    // onRestoreInstanceState instead.
	    if (savedInstanceState == null)
	    {
	    	startActivity(mCurrentPosition, null);
	    }
	}
	
	/** @hide 
	 * @internal */
	@Override
	protected void onResume() 
	{
		super.onResume();	 
	}
	
	
	/** @hide 
	 * @internal */
	public void startActivity(int id, Intent a_ExtraIntent)
	{
		if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "startActivity:" + id);

		if ( mActivityClasses == null )			
			return;
		
		if ( mActivityClasses.size() <= 0 ) 
			return;
		
		// id must be a valid index into the list; get throws otherwise.
		mCurrentActivity = mActivityClasses.get(id);

		Intent oIntent = new Intent(this, mCurrentActivity._class);
		
		
		if (mCurrentActivity._parameters.containsKey(TIMEOUT))
		{
			// The timeout parameter must parse as a long, or NumberFormatException is thrown.
			oIntent.putExtra(TIMEOUT, Long.parseLong(mCurrentActivity._parameters.get(TIMEOUT)));
		}
		
		if (mCurrentActivity._background != null)
		{
			// getIdentifier returns 0 when no drawable has that name, and 0 is still passed on.
			int resID = getResources().getIdentifier(mCurrentActivity._background, "drawable", getPackageName());
			oIntent.putExtra(BACKGROUND, resID);
		}
		
		if(mCurrentActivity._parameters.containsKey(URL))
		{
			oIntent.putExtra(URL, mCurrentActivity._parameters.get(URL));
		}
		if(mCurrentActivity._parameters.containsKey(FILE))
		{
			oIntent.putExtra(FILE, mCurrentActivity._parameters.get(FILE));
		}
		
		
		if(mCurrentActivity._parameters.containsKey(TITLE))
		{
			// Title and text are sent as string resource ids. An unknown name gives 0, which
			// WebViewWizardActivity treats as no title.
			int resTitle = getResources().getIdentifier(mCurrentActivity._parameters.get(TITLE), "string", getPackageName());
			oIntent.putExtra(TITLE, resTitle);
		}

		if ( mCurrentActivity._text != null )
		{
			int resText = getResources().getIdentifier(mCurrentActivity._text, "string", getPackageName());
			oIntent.putExtra(TEXT, resText);
		}
		
		if ( mCurrentActivity._indexdisplay != null )
			oIntent.putExtra(INDEX_DISPLAY, mCurrentActivity._indexdisplay);
		
		if ( mCurrentActivity._nbslide != null )
			oIntent.putExtra(NB_SLIDE, mCurrentActivity._nbslide);
		
		// Forwards the value string from the previous step's result data to the next step.
		if ( a_ExtraIntent != null && a_ExtraIntent.hasExtra(PARAM_VALUE) )
		{
			oIntent.putExtra(PARAM_VALUE, a_ExtraIntent.getStringExtra(PARAM_VALUE));
		}

		// Set activity id 
		oIntent.putExtra(ID , Integer.valueOf(mCurrentActivity._id));
		
		// Start activity and waits for a result
		startActivityForResult(oIntent, REQUEST_CODE); 
	}
	
	/** @hide 
	 * @internal */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "onActivityResult:" + resultCode);
	    // The switch tests resultCode, so both the standard results and the custom REQUEST_* codes
	    // arrive here.
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    switch (resultCode)
	    {
	    	case RESULT_OK:
	    	case REQUEST_NEXT:
	    		// RESULT_OK behaves like REQUEST_NEXT and follows _next.
	    		startNextActivity(mCurrentActivity._next, data);
	    		UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
	    		break;
	    		
	    	case REQUEST_FACTORY_DONE:
	    		manageEndSequence();
	    		break;
	    		
	    	case REQUEST_FACTORY_CANCEL:
	    		manageFactoryCancelled();
	    		break;
	    		
	    	case REQUEST_NEXT2:
	    		startNextActivity(mCurrentActivity._next2, data);
	    		UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
	    		break;
	    		
	    	case REQUEST_NEXT3:
	    		startNextActivity(mCurrentActivity._next3, data);
	    		UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
	    		break;
	    		
	    	case REQUEST_NEXT4:
	    		startNextActivity(mCurrentActivity._next4, data);
	    		UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
	    		break;
	    		
	    	case REQUEST_NEXT5:
	    		startNextActivity(mCurrentActivity._next5, data);
	    		UITools.overrideTransition(this, R.anim.slide_next_in, R.anim.slide_next_out);
	    		break;
	    		
	    	case RESULT_CANCELED:
	    	case REQUEST_PREV:
	    		// Without a prev target, the step goes back one position. Example: from position
	    		// 0, the position becomes -1, and the sequence finishes with RESULT_OK, not
	    		// RESULT_CANCELED.
	    		if (mCurrentActivity._prev == null || mCurrentActivity._prev.equals(""))
				{
					 mCurrentPosition--;
					 if (mCurrentPosition < 0)
					 {
						 setResult(RESULT_OK);
						 finish(); 
					 }
					 else
					 {
						 startActivity(mCurrentPosition, data);
						 UITools.overrideTransition(this, R.anim.slide_prev_in, R.anim.slide_prev_out);
					 }
				}
	    		else
	    		{
	    			// "-1" ends the whole sequence and reports RESULT_CANCELED to the caller.
	    			if (mCurrentActivity._prev.equals("-1"))
		    		{
	    				setResult(RESULT_CANCELED);
	    				finish(); 
		    		}
	    			else
	    			{
	    				// get the prev activity
	    				mCurrentPosition = Integer.parseInt(mCurrentActivity._prev);
	    				startActivity(mCurrentPosition, data);
	    				UITools.overrideTransition(this, R.anim.slide_prev_in, R.anim.slide_prev_out);
	    			}
	    		}

	    		
	    		break;
	    		
	    	case REQUEST_PIN_REQUEST:
	    		// No navigation happens for this code.
	    		break;
	    }
	} 	
	
	/** @hide 
	 * @internal */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    // Only the position is saved; the step list is rebuilt from XML in onCreate.
	    outState.putInt("mCurrentPosition",mCurrentPosition);
	    super.onSaveInstanceState(outState);
	}	
	
	/** @hide 
	 * @internal */
	@Override
	protected void onRestoreInstanceState(Bundle inState) 
	{
		// onActivityResult reads the fields of mCurrentActivity, so it must point at the restored
		// step again before a result arrives.
		mCurrentPosition = inState.getInt("mCurrentPosition");
		if ( mCurrentPosition < mActivityClasses.size() )
			mCurrentActivity = mActivityClasses.get(mCurrentPosition);
			
		super.onRestoreInstanceState(inState);
	}	
	
	/**
	 *  Load default config
	 * @hide 
	 * @internal
	 */
	public List<ActivityParserConfig.TActivityComponentClass> loadConfig()
	{
		if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "loadconfig");
		
		ActivityParserConfig oActivityParserConfig = new ActivityParserConfig();
		
		Intent i = getIntent();
		// -1 marks "no specific file", whether the extra is absent or holds -1 itself.
		int iRessourceFile = -1;
		
		if (i.hasExtra(XML_RESSOURCE_ID))
		{
			iRessourceFile = i.getIntExtra(XML_RESSOURCE_ID, -1);
		}
		
		if (iRessourceFile != -1)
		{
			if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "loadconfig: use a specific file");
			
			oActivityParserConfig.loadAndParse(getResources(), iRessourceFile);
		}
		else
		{
			oActivityParserConfig.loadAndParse(getResources());
		}
		
		// Never null, because the parser's list is created with the parser, though it may be
		// empty.
		return oActivityParserConfig.getServiceComponents();
	}
	
	
	/** 
	 * @hide 
	 * @internal */
	protected void manageEndSequence()
	{
		if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "End of sequence");
	    
		// The caller of the sequence receives REQUEST_FACTORY_DONE as its result code.
		setResult(REQUEST_FACTORY_DONE);
		finish();
	}
	
	/** 
	 * @hide 
	 * @internal */
	protected void manageFactoryCancelled()
	{
		if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "Factory cancelled");
	    
		// The caller receives REQUEST_FACTORY_CANCEL; this is separate from the RESULT_CANCELED
		// sent when prev is "-1".
		setResult(REQUEST_FACTORY_CANCEL);
		finish();
	}
	
	/**
	 * Skip the activities that cannot be launched on this device
	 */
	private int getNextLaunchedActivity(int a_Temp)
	{
		// Returns the first launchable position at or after a_Temp, or a value of at least size
		// when none remains.
		if ( a_Temp < mActivityClasses.size() ) 
		{
			ActivityParserConfig.TActivityComponentClass oTActivityComponentClass = null;
			boolean bContinue = true;
			
			while ( bContinue && a_Temp < mActivityClasses.size() ) {
				oTActivityComponentClass = mActivityClasses.get(a_Temp);
				// A null entry stops the skipping and is returned as the position.
				if ( oTActivityComponentClass == null || oTActivityComponentClass.canLaunchActivity() )
					break;
				
				if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "startNextActivity: SKIPPED activity" + oTActivityComponentClass.toString());
				// Example: list size 4, starting at 2, with step 2 needing a higher SDK: the loop
				// moves on to 3; if 3 is also blocked, it returns 4, which callers treat as the
				// end of the sequence.
				a_Temp++;
			}
		}
		
		return a_Temp;
	}
	
	/** 
	 * @hide 
	 * @internal */
	public void startNextActivity(String a_Next, Intent a_ExtraIntent)
	{
		if ( AppConfig.DEBUG ) Log.d("VODAFONEBACKUP", TAG + "startNextActivity:" + a_Next);

		if (a_Next == null || a_Next.equals(""))
		{
			 // With no explicit target, the next step is the current record's _id plus one, so ids
			 // must match list positions.
			 mCurrentPosition = Integer.parseInt(mCurrentActivity._id);
			 mCurrentPosition++;
			 mCurrentPosition = getNextLaunchedActivity(mCurrentPosition);
			 
			 // Running past the last launchable step finishes the sequence as done.
			 if ( mCurrentPosition >= mActivityClasses.size() )
			 {
				 manageEndSequence();
			 }
			 else
			 {
				 startActivity(mCurrentPosition, a_ExtraIntent);
			 }
		}
		else
		{
			 // get the next activity
			 int iTemp = Integer.parseInt(a_Next);
			 // An explicit target also skips unlaunchable steps. For example, next="3" with step 3
			 // blocked in a list of 4 gives 4 and ends the sequence.
			 iTemp = getNextLaunchedActivity(iTemp);
			 
			 if ( iTemp >= mActivityClasses.size() )
			 {
				 manageEndSequence();
			 }
			 else
			 {
				 mCurrentPosition = iTemp;
				 startActivity(iTemp, a_ExtraIntent);
			 }
		}	
	}
}
