/*
 * Shows the user's backup snapshots and lets them create a new one or restore a listed one. A
 * SnapShotController does the work. The activity passes itself in as the ISnapShotUI callback,
 * forwards clicks, lifecycle events and activity results to it, and receives calls to
 * populateList, freezeUI, enableButton and quitApplication. The controller's mAccountConnecting
 * flag is shared state: freezeUI writes it and enableValidButton reads it to decide whether the
 * create button and list are enabled. Rows are drawn by the nested SnapShotListAdapter using a
 * view holder, ListUtility stretches the ListView to the full height of its rows, and the back key
 * is swallowed while mSnapShotInProgress is true.
 */
package com.dalvato.vodafoneaddressbookbackup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.app.Activity;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.controller.SnapShotController;
import com.dalvato.tools.DateTools;
import com.dalvato.utils.BUtils;
import com.dalvato.widget.ApplicationEx;
import com.dalvato.widget.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SnapShotActivity extends Activity implements SnapShotController.ISnapShotUI,
		AdapterView.OnItemClickListener {

	private static final String TAG = "SnapShotActivity - ";

	/**
	 * Set by quitApplication. It is one above RESULT_FIRST_USER, so the caller can tell it apart
	 * from the standard results.
	 */
	public static int RESULT_CODE_QUIT_APP = RESULT_FIRST_USER + 1;

	// Controller handling the snapshot operations
	private SnapShotController mSnapShotController;
	/**
	 * Backs the list and supplies the snapshot id for item clicks. It stays null until
	 * populateList receives a non-empty list.
	 */
	private ArrayList<SnapShotController.SnapShotElement> snapShotList;

	private SnapShotListAdapter mSnapShotListAdapter;

	private ListView list;

	private Button mButtonBackupSnap;

	private TextView snapshotText;

	private View mWaitAnimation;

	private TextView mTitle;

	/**
	 * Position of the last tapped row, or -1 until a row is tapped.
	 */
	private int _selectedPos = -1;

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalvato.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onCreate");
		}
		super.onCreate(savedInstanceState);
		// The controller is created right after super.onCreate, before the layout is set. It
		// receives the saved state and is given this activity twice.
		mSnapShotController = new SnapShotController(this, savedInstanceState,
				this, this);

		// Must come before setContentView, or Android rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snapshot_backup_activity);

		mWaitAnimation = findViewById(R.id.wait_animation);

		mButtonBackupSnap = (Button) findViewById(R.id.backup_snap);

		snapshotText = (TextView) findViewById(R.id.snapshot_text);

		mTitle = (TextView) findViewById(R.id.main_snapshot_title);

		if (mButtonBackupSnap != null) {
			mButtonBackupSnap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(android.view.View arg0) {
					if(AppConfig.ENABLE_SMAPI){
						SmapiLog.createClientLog("click-create-snapshot", "client-snapshot", "Snapshot create", "client-snapshot", false, null);
					}
					// The button hands creation straight to the controller. It does not go through
					// this activity's onNextClick, so the button is not disabled here.
					mSnapShotController.onNextClick();

				};
			});
		}
		list = (ListView) findViewById(R.id.listSnapshot);

		initFont();

	}

	private void initFont() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "initFont");
		}

		// The create button gets the bold face, while the explanatory text and the title get the
		// normal face.
		int[] a_ViewIds = { R.id.backup_snap };
		Utilities.setBoldFontFace(this, a_ViewIds);

		int[] a_ViewI = { R.id.snapshot_text, R.id.main_snapshot_title };
		Utilities.setNormalFontFace(this, a_ViewI);

	}
	
	 /** 
     * Log the Screen show for snapshots in SMAPI. 
     */  
	
	protected void screenshowEventSmapi() {
		if(AppConfig.ENABLE_SMAPI){
	        // Update the current SMAPI context
	        ApplicationEx.smapiActualContext = "client-snapshot";  
	          
	        // Put the screenshow event on the map.  
	        HashMap<String, String> eventMap = new HashMap<String, String>();     
	        // The event is tagged as snapshot creation and records the screen-show action. The
	        // shared SMAPI context is updated first.
	        eventMap.put("event-tags", "snapshot-create");  
	        eventMap.put("event-action", "show-screen-snapshots");
	          
			SmapiLog.createInternalEvent(getString(R.string.des_shot_screen_show_snapshots), "client-snapshot", false, eventMap);
		}
		
    }

	/** {@inheritDoc} */
	@Override
	public void populateList(List slist) {
		// On a null or empty list, any previous adapter stays in place and the UI is only
		// unfrozen.
		if (slist != null && slist.size() > 0) {
			// Unchecked cast: the controller must pass an ArrayList of SnapShotElement, or this
			// line throws ClassCastException.
			snapShotList = (ArrayList<SnapShotController.SnapShotElement>) slist;
			mSnapShotListAdapter = new SnapShotListAdapter(this,
					R.layout.snapshot_list_item, snapShotList);
			list.setAdapter(mSnapShotListAdapter);
			// A cache color hint of 0 (transparent) lets the background show through while the
			// list scrolls.
			list.setCacheColorHint(0);
			list.requestFocus(0);
			// Resized only after the adapter is set, because the height is measured from the
			// adapter's rows.
			ListUtility.setListViewHeightBasedOnChildren(list);
			list.setOnItemClickListener(this);
			freezeUI(false);

		} else {
			freezeUI(false);
			if (AppConfig.DEBUG) {
				Log.d("VODAFONEBACKUP", TAG
						+ "No Snapshot created for the user");
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (AppConfig.DEBUG) {
			Log.e("VODAFONEBACKUP", TAG + "onItemClick id = " + id);
		}

		// The button and list are disabled before the restore is forwarded, so further taps are
		// ignored until enableButton(true) or freezeUI(false) runs.
		enableButton(false);
		if(AppConfig.ENABLE_SMAPI){
			SmapiLog.createClientLog("click-restore-snapshot", "client-snapshot", "Snapshot restore", "client-snapshot", false, null);
		}
		_selectedPos = position;
		// The controller receives the row's snapshot id and its formatted date. The date is an
		// empty string if it cannot be parsed.
		if (_selectedPos >= 0) {
			String snapShotId = snapShotList.get(_selectedPos).snapShotId;
			mSnapShotController.onListItemClick(snapShotId, SnapShotListAdapter
					.getSnapShotDate(snapShotList.get(position).snapShotdate));
		}
	}

	/**
	 * Unlike the button's own listener, this path disables the button and list after delegating to
	 * the controller.
	 */
	public void onNextClick() {
		mSnapShotController.onNextClick();
		enableButton(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onResume");
		}
		screenshowEventSmapi();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onPause");
		}
		// The controller is paused first, then the framework's onPause runs.
		mSnapShotController.onPause();
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onDestroy");
		}
		mSnapShotController.onDestroy();
		super.onDestroy();

	}

	/**
	 * Blocks or un-block the UI during a refresh
	 * 
	 * @param freeze
	 *            True to freeze UI, false otherwise
	 */
	@Override
	public void freezeUI(boolean freeze) {
		// Freeze / Un-freeze the other views
		mSnapShotController.mAccountConnecting = freeze;

		enableValidButton();

		if (freeze) {
			mWaitAnimation.setVisibility(View.VISIBLE);
		} else {
			mWaitAnimation.setVisibility(View.GONE);
		}
	}

	/** Enable or disable validation button according to interface lock state */
	private void enableValidButton() {

		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "enableValidButton");
		}
		if (mSnapShotController.mAccountConnecting) {
			enableButton(false);
		} else {
			enableButton(true);
		}
	}

	/**
	 * Enable / disable the snapshot button and the list
	 * 
	 * @param value
	 *            True to enable, false to disable
	 */
	@Override
	public void enableButton(boolean value) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "enableButton : " + value);
		}
		// The list is disabled together with the button, so rows also ignore taps while the UI is
		// locked.
		mButtonBackupSnap.setEnabled(value);
		list.setEnabled(value);
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent a_Data) {
		if (AppConfig.DEBUG) {
			Log.d("VODAFONEBACKUP", TAG + "onActivityResult: req="
					+ a_RequestCode + " res=" + a_ResultCode);
		}

		mSnapShotController.onActivityResult(a_RequestCode, a_ResultCode,
				a_Data);
	};

	/**
	 * Parses text in the pattern "yyyy-MM-dd hh:mm a" in the given time zone. hh is 12-hour time
	 * and needs the AM/PM marker; text that does not match throws ParseException.
	 */
	public static Date getSomeDate(String dateString, TimeZone timeZone)
			throws ParseException {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
		sdf.setTimeZone(timeZone);

		return sdf.parse(dateString);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignore the back key while a snapshot is in progress
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so the activity is not closed mid-snapshot.
			if (mSnapShotController.mSnapShotInProgress) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void quitApplication() {

		// The quit result is set before finish so the caller receives it.
		setResult(RESULT_CODE_QUIT_APP);
		finish();
	}

	/**
	 * Snapshot List Adapter Class
	 * 
	 */

	private static class SnapShotListAdapter extends
			ArrayAdapter<SnapShotController.SnapShotElement> {

		/**
		 * Row layout resource, stored by the constructor and inflated in newView.
		 */
		private int midRes = -1;

		private Context mContext;

		private ArrayList<SnapShotController.SnapShotElement> mListSnapShots;

		private final LayoutInflater mInflater;

		public SnapShotListAdapter(Context context, int a_idRes,
				ArrayList<SnapShotController.SnapShotElement> objects) {
			super(context, a_idRes, objects);
			mContext = context;
			midRes = a_idRes;
			mListSnapShots = objects;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Recycled rows are reused. New rows get a Holder tag in newView, which lets bindView
			// read the tag as a Holder.
			if (convertView == null) {
				v = newView(position, parent);
			} else {
				v = convertView;
			}
			bindView(v, position);
			return v;
		}

		/** Create a new view type when necessary */
		public View newView(int position, ViewGroup parent) {
			View res = null;
			if (mInflater != null) {

				// attachToRoot is false: the parent only supplies layout parameters, and the
				// ListView attaches the row itself.
				res = mInflater.inflate(midRes, parent, false);
				if (res != null) {
					res.setTag(new Holder(res));
				}
			}
			return res;
		}

		/** Associate a graphical item to its data */
		public void bindView(View view, int position) {

			Holder holder = ((Holder) view.getTag());

			// The row text is the contacts field plus a type label. Any type other than
			// TYPE_MANUAL, compared ignoring case, is labelled as an automatic backup.
			if (holder.snapShotHistory != null) {
				String historyText = mListSnapShots.get(position).snapShotContacts;
				if (mListSnapShots.get(position).snapShotType
						.equalsIgnoreCase(SnapShotController.SnapShotElement.TYPE_MANUAL)) {
					historyText += " " + mContext.getString(R.string.snapshot_manual_backup);
				} else
					historyText += " " + mContext.getString(R.string.snapshot_auto_backup);
				holder.snapShotHistory.setText(historyText);
			}
			if (holder.snapShotDate != null) {
				String sRestore = mContext.getResources().getString(
						R.string.restore_snapshot);
				// The text is the restore label, a space and the formatted date. An unparseable
				// date leaves only the label and a trailing space.
				String snapshotEndDate = sRestore + " "
						+ getSnapShotDate(mListSnapShots.get(position).snapShotdate);
				holder.snapShotDate.setText(snapshotEndDate);
			}

		}

		/**
		 * Represents a single UI item in the list
		 */
		private static class Holder {
			public TextView snapShotHistory;

			public TextView snapShotDate;

			/**
			 * Create a single snapshot item
			 * 
			 * @param v
			 *            Linked view
			 */
			public Holder(View v) {
				snapShotHistory = (TextView) v.findViewById(R.id.snaphistorytext);
				snapShotDate = (TextView) v.findViewById(R.id.snaphistorydate);
			}
		}

		/**
		 * Converts the UTC text to a Date with BUtils.UTCToDate, then formats it with DateTools.
		 * Any exception, including a null result, yields an empty string instead of failing the
		 * row.
		 */
		private static String getSnapShotDate(String a_SnapShotDate) {
			String FORMATTED_DATE_KEY = "";

			try {
				Date GREGORIAN_DATE_KEY = BUtils.UTCToDate(a_SnapShotDate,
						true, false, true);
				FORMATTED_DATE_KEY = DateTools
						.getFormattedDate(GREGORIAN_DATE_KEY.getTime());
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					Log.d("VODAFONEBACKUP", TAG + "Unable to parse the date");
				}
				FORMATTED_DATE_KEY = "";
			}

			return FORMATTED_DATE_KEY;
		}

	}

	static class ListUtility {

		public static void setListViewHeightBasedOnChildren(ListView listView) {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				return;
			}
			// Each row may be at most as wide as the list currently is.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
					View.MeasureSpec.AT_MOST);
			int totalHeight = 0;
			View item = null;
			// Every row is inflated fresh (no convertView) and measured with unlimited height, so
			// the total covers all rows, not only the visible ones.
			for (int i = 0; i < listAdapter.getCount(); i++) {
				item = listAdapter.getView(i, null, listView);
				item.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += item.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Adds one divider between each pair of rows, n - 1 in all. For example, 3 rows of 100
			// px with a 2 px divider give 300 + 2 × 2 = 304.
			params.height = totalHeight + (listView.getDividerHeight())
					* (listAdapter.getCount() - 1);
			listView.setLayoutParams(params);
			// Applies the new height so the list is laid out again at full size.
			listView.requestLayout();
		}
	}

}
