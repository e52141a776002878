package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;

import java.util.ArrayList;

/**
 * The contact field list dialog class to shows a field (d.e. number, e-mail) list of an contact
 *
 */
public class ContactFieldListDialog extends Dialog implements OnItemClickListener {
	
	/**
	 * The current context
	 */
	private final Context mContext;
	/**
	 * The title of the dialog
	 */
	private final CharSequence mTitle;
	/**
	 * List with the contact fields
	 */
	private final ArrayList<ContactField> mContactFields;
	/**
	 * Selected position of the item if one item was selected. 
	 * <b>-1</b> means no item was selected
	 */
	private int mSelectedPos;

	
	/**
	 * New ContactFieldListDialog instance
	 * 
	 * @param context The current context
	 * @param title The title of the dialog
	 * @param contactFields The list with the contact fields
	 */
	public ContactFieldListDialog(Context context, CharSequence title, ArrayList<ContactField> contactFields) {
		// The list is kept by reference, so changes the caller makes before the dialog shows reach
		// the adapter.
		super(context);
		mContext=context;
		mTitle=title;
		mContactFields=contactFields;
		// -1 marks that no item was chosen, and getSelectedContactField returns null for it.
		mSelectedPos=-1;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.methods_list_dlg);

		if (mTitle!=null) {
			// The layout is expected to hold a TextView with android.R.id.title; without it this
			// line throws.
			TextView titleView=(TextView)findViewById(android.R.id.title);
			titleView.setText(mTitle);
			titleView.setTextSize(22);
			titleView.setTextColor(Color.WHITE);
		}
		
		// init the phone list view
		final ListView phoneListView=(ListView)findViewById(android.R.id.list);
		phoneListView.setAdapter(new PhoneNumberAdapter(mContext,mContactFields));
		phoneListView.setOnItemClickListener(this);
	}

	public void show() {
		super.show();
		// Reset after showing so a reused dialog does not report the choice from an earlier
		// showing.
		mSelectedPos=-1;
	}
	
	/**
	 * Records the tapped row and closes the dialog; callers read the choice afterwards through
	 * getSelectedContactField.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
		// remember the selected item
		mSelectedPos=position;
		
		// close the dialog
		dismiss();
	}
	
	/**
	 * Get the contact field wich was selected from the dialog.
	 * 
	 * @return The selected contact field or null if no item was selected
	 */
	public ContactField getSelectedContactField() {
		// The position is taken from the same list the adapter shows, so it indexes that list
		// directly.
		return (mSelectedPos==-1) ? null : mContactFields.get(mSelectedPos); 
	}

	static public class PhoneNumberAdapter extends BaseAdapter {
		private final ArrayList<ContactField> mContactFields;
		private final LayoutInflater mInflater;
		
		public PhoneNumberAdapter(Context context,ArrayList<ContactField> contactFields) {
			mContactFields=contactFields;
			mInflater=LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mContactFields.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the ContactField; callers wanting the field must
			// index mContactFields.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row. 
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no need to reinflate it. 
			// We only inflate a new View when the convertView supplied by ListView is null.
			if (convertView==null) {
				convertView=mInflater.inflate(R.layout.methods_list_item, null);
				// Creates a ViewHolder and store references to the two children views.
				holder=new ViewHolder();
				holder.text=(TextView)convertView.findViewById(R.id.text);
				holder.icon=(ImageView)convertView.findViewById(R.id.icon);
				// Bind the data efficiently with the holder.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView and the ImageView.
				holder=(ViewHolder)convertView.getTag();
			}
			holder.text.setText(mContactFields.get(position).Data1);
			// getIconForContactField returns 0 for every Kind and Type, so every row gets the same
			// resource value.
			holder.icon.setImageResource(getIconForContactField(mContactFields.get(position)));
			return convertView;
		}
		
		private static int getIconForContactField(ContactField contactField) {
			switch (contactField.Kind) {
			case ContactAccess.KIND_PHONE:
				switch (contactField.Type) {
				default: return 0;
				}
				
			default:
				switch (contactField.Type) {
				default: return 0;
				}
			}
		}
		
		// Holds the child views of a list row.
		static private class ViewHolder {
			public TextView text;
			public ImageView icon;
		}
	}
}
