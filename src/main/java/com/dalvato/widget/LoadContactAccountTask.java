/*
 * Fills an AutoCompleteTextView with email-like account names. doInBackground runs off the UI
 * thread: it queries contact accounts through the application's parser config and keeps the names
 * that contain "@". onPostExecute then runs on the UI thread, binds that list as the dropdown and
 * may prefill the field. The list passes between the two steps through a field, so it exists only
 * after doInBackground has run.
 */
package com.dalvato.widget;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadContactAccountTask extends AsyncTask<Void, Void, Void>
{
  private static final String TAG = LoadContactAccountTask.class.getSimpleName() + " - ";

  private Context mContext;

  private ApplicationEx mApplication;

  private List<ContactAccount> mContactAccounts;

  private List<String> emailAddresses;

  private ContactAccountParserConfig mContactAccountConfig;

  private AutoCompleteTextView actv;

  private String mAutoCompleteEmail;

  public LoadContactAccountTask(Context context, Application application, AutoCompleteTextView autoCompleteTV, String a_AutoCompleteEmail)
  {
    mContext = context;
    // The cast throws ClassCastException unless the given Application is an ApplicationEx, so
    // construction fails before any work starts.
    mApplication = (ApplicationEx)application;
    actv = autoCompleteTV;
    this.mAutoCompleteEmail = a_AutoCompleteEmail;
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    // The config is fetched from the application once per task and reused if it is already set.
    if (mContactAccountConfig == null)
      mContactAccountConfig = mApplication.getContactAccountParserConfig();

    mContactAccounts = ContactAccountFactory.queryContactAccounts(mContext,
                                                                  null,
                                                                  false,
                                                                  mContactAccountConfig);
    ContactAccount account = null;
    emailAddresses = new ArrayList<String>();
    if (mContactAccounts != null)
    {
      Log.d("SYNCTOOL", TAG + "LoadContactAccountTask - doInBackground - Contact Account :" + mContactAccounts.size());

      for (final Iterator<ContactAccount> it = mContactAccounts.iterator(); it.hasNext();)
      {
        account = it.next();
        if (account.name.contains("@")) emailAddresses.add(account.name);
      }
    }

    if (AppConfig.DEBUG)
    {
      // Only in debug builds, the supplied address is appended without checking for duplicates, so
      // if it matches an account name it appears twice and the list's size grows by one.
      if (!TextUtils.isEmpty(mAutoCompleteEmail))
      {
          emailAddresses.add(mAutoCompleteEmail);
      }
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result)
  {
    if (TextUtils.isEmpty(actv.getText()) && emailAddresses.size() == 1)
    {
      actv.setText(emailAddresses.get(0));
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                                                            android.R.layout.simple_dropdown_item_1line,
                                                            emailAddresses);
    actv.setAdapter(adapter);
  }
}
