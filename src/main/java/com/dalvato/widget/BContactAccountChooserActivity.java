/*
 * Helper that a host activity drives to let the user pick contact accounts: onCreate queries
 * ContactAccountFactory with the current filter and reports whether any account was found,
 * createAdapter shows the accounts in a list, and managedCheckedItem turns the list's checked
 * positions into an array handed to the IActionClick callback. setAccountFilter and
 * mReadOnlyFilter only matter when set before onCreate, because the query runs there. Adapter rows
 * and checked positions both index mContactAccounts, so that list must not change between display
 * and saving.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UI representation of AccountFilter. It allow the user to choose authorised AccountFilter
 * 
 */
public class BContactAccountChooserActivity {
    private static final String TAG = BContactAccountChooserActivity.class.getSimpleName() + " - ";
    /**
     * Filter used for the account query whenever setAccountFilter was never given a non-empty
     * value.
     */
    private static final String DEFAULT_ACCOUNT_FILTER_STRING = ".voxsyncadapter";
    protected Activity mParent; 
    /**
     * Stored in onCreate; when null, managedCheckedItem computes the selection but saves nothing.
     */
    protected IActionClick mIActionClick;
    /**
     * Callback through which the host loads and persists the chosen accounts.
     */
    public interface IActionClick { 
        /**
         * Load selected data
         * @return selected data
         */
        ContactAccount[] loadSelectedData();

        /**
         * Save selected data
         * @param a_SelectedData selected data
         */
        void saveSelectedData(ContactAccount[] a_SelectedData);
    }
    /**
     * Null until onCreate runs; createAdapter hands this same list to the adapter, so positions in
     * the list view equal indexes here.
     */
    public ArrayList<ContactAccount> mContactAccounts;
    /**
     * Passed to the account query in onCreate, so it must be set before that call.
     */
    public boolean mReadOnlyFilter = false;
    private String mAccountFilter=DEFAULT_ACCOUNT_FILTER_STRING;

    /**
     * Set accountfilter
     * @param a_AccountFilter 
     */
    public void setAccountFilter (String a_AccountFilter)
    {
        // Null or empty input is ignored and the previous filter kept.
        if (!TextUtils.isEmpty(a_AccountFilter))
        {
            mAccountFilter=a_AccountFilter;
        }
        else
        {
            if (AppConfig.DEBUG)
            {
                Log.d("VODAFONEBACKUP", TAG + "setAccountFilter unable to set empty account filter");
            }
        }
    }
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent,
        IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig) {
      // Same as the overload below with a_AccountsNotEmpty set to false.
      return onCreate(savedInstanceState, a_Parent, a_IActionClick,
                a_ContactAccountParserConfig, false);
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent,
            IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig,
            boolean a_AccountsNotEmpty) {
        // Becomes true only for a non-null, non-empty account list; false tells the host there is
        // nothing to choose.
        boolean result = false;
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP", TAG + "onCreate");
        }
        mParent = a_Parent;
        mIActionClick = a_IActionClick;

        // Get contactAccount list
        mContactAccounts =
                ContactAccountFactory.queryContactAccounts(mParent, mAccountFilter,
                    mReadOnlyFilter, a_ContactAccountParserConfig, a_AccountsNotEmpty);

        // If contactAccount list is null
        if (mContactAccounts == null) {
            if (AppConfig.DEBUG)
            {
                Log.w("VODAFONEBACKUP", TAG + "onCreate contactAccount null, so finish");
            }
        } else {
            // If contactAccount list has zero size
            if (mContactAccounts.size() <= 0) {
                if (AppConfig.DEBUG)
                {
                    Log.w("VODAFONEBACKUP", TAG + "onCreate no contactAccount available, so finish");
                }
            } else {
                result = true;
            }
        }
        return (result);
    }

    public void managedCheckedItem(SparseBooleanArray a_CheckedItemPositions) {
        if (AppConfig.DEBUG)
        {
            Log.d("VODAFONEBACKUP", TAG + "managedCheckedItem");
        }
        if (a_CheckedItemPositions == null) {
            if (AppConfig.DEBUG)
            {
                Log.e("VODAFONEBACKUP", TAG + "managedCheckedItem FAILED invalid parameter");
            }
        } else {
            // Retrieve all selected contactAccount
            ContactAccount[] selectedContactAccount =
                    new ContactAccount[a_CheckedItemPositions.size()];
            int selectedContactAccountLength = 0;
            // Iterates over account indexes, not over the sparse keys; get returns false for
            // positions with no entry.
            for (int index = 0; index < mContactAccounts.size(); index++) {
                if (a_CheckedItemPositions.get(index)) {
                    selectedContactAccount[selectedContactAccountLength] =
                            mContactAccounts.get(index);
                    selectedContactAccountLength++;
                }
            }

            // Ask for saving contactAccount
            if (mIActionClick != null) {
                mIActionClick.saveSelectedData(
                        Arrays.copyOf(selectedContactAccount, selectedContactAccountLength));
            }
        }
    }

    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes) {
        return createAdapter(a_Context, a_idRes, false);
    }
    /**
     * In exploded mode each row always shows the account name and its type.
     */
    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes, boolean a_Exploded) {
        return new ContactAccountAdapter(a_Context, a_idRes, mContactAccounts, a_Exploded);
    }

    private static class ContactAccountAdapter extends ArrayAdapter {
        private Context mContext = null;
        private int midRes = -1;
        private List<ContactAccount> mListContactAccounts;
        private boolean mExploded;
        private final LayoutInflater mInflater;

        public ContactAccountAdapter(Context a_Context, int a_idRes,
                List<ContactAccount> a_ListContactAccounts, boolean a_Exploded) {
            super(a_Context, a_idRes, a_ListContactAccounts);
            mContext = a_Context;
            midRes = a_idRes;
            mListContactAccounts = a_ListContactAccounts;
            mInflater = (LayoutInflater) a_Context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mExploded = a_Exploded;
        }

        /**
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
            View view;
            // A recycled view already carries its Holder from newView, so only binding is
            // repeated.
            if (a_ConvertView == null) {
                view = newView(a_Position, a_Parent);
            } else {
                view = a_ConvertView;
            }

            bindView(view, a_Position);

            return view;
        }

        public View newView(int a_Position, ViewGroup a_Parent) {
            // Inflated against the parent for layout params but not attached, as the list attaches
            // it itself.
            final View result = mInflater.inflate(midRes, a_Parent, false);
            result.setTag(new Holder(result));
            return result;
        }

        /**
         * Caches the child lookups; a field stays null when the row layout lacks that id, and
         * bindView skips it.
         */
        private static class Holder {
            public TextView name;
            public ImageView icon;
            public TextView details;
            public TextView type;

            public Holder(View view) {
                name = (TextView) view.findViewById(R.id.name);
                icon = (ImageView) view.findViewById(R.id.icon);
                details = (TextView) view.findViewById(R.id.details);
                type = (TextView) view.findViewById(R.id.type);
            }
        }

        public void bindView(View a_View, int a_Position) {
            final Holder holder = (Holder) a_View.getTag();

            if (holder.name != null) {
                int stringResId = 0;
                // displayLabel is first treated as a string resource name; getIdentifier returns 0
                // when no such resource exists.
                if (TextUtils.isEmpty(mListContactAccounts.get(a_Position).displayLabel) == false) {
                    stringResId = mContext.getResources().getIdentifier(
                                    mListContactAccounts.get(a_Position).displayLabel.toString(),
                                    "string", mContext.getPackageName());
                }
                // A resolved label overwrites displayLabel in the shared account object, so later
                // binds look up the resolved text itself.
                if (stringResId > 0) {
                    mListContactAccounts.get(a_Position).displayLabel = mContext.getResources()
                            .getString(stringResId);
                }
                holder.name.setText(mListContactAccounts.get(a_Position).displayLabel);
            }
            if (holder.details != null) {
                // If exploded mode or name is visible
                if (mExploded || mListContactAccounts.get(a_Position).isNameVisible()) {
                    holder.details.setText(mListContactAccounts.get(a_Position).name);
                } else {
                    holder.details.setText("");
                }
            }
            if (holder.type != null) {
                // Outside exploded mode the type view is removed from layout rather than left
                // blank.
                if (mExploded == true) {
                    holder.type.setText(mListContactAccounts.get(a_Position).type);
                } else {
                    holder.type.setVisibility(View.GONE);
                }
            }
            if (holder.icon != null) {
                // The account's icon drawable is set directly; a null drawable leaves the icon
                // empty.
                holder.icon.setImageDrawable(mListContactAccounts.get(a_Position).icon);
            }
        }
    }
}
