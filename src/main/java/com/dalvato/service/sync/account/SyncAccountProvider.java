/*
 * Registers the sync-account table with the shared database component and keeps its schema
 * current. A new database gets the full table from SyncAccount.DATABASE_CREATE. A database at
 * version 1 is brought to version 2 by adding the two columns that version lacked.
 */
package com.dalvato.service.sync.account;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * This class takes care of making the database access
 * APIs available for this service component.
 */
public class SyncAccountProvider extends BAbstractDatabaseComponent {

  private static final String TAG = SyncAccountProvider.class.getSimpleName() + " - ";
  
  public static final String PROVIDER_ID = "sync_accounts";
  
  /**
   * Version 2 matches the only upgrade step in onUpgrade, which adds the hidden and name-visible
   * columns.
   */
  public static int PROVIDER_VERSION = 2;

  @Override
  protected String[] getTables() {
    return new String[] { SyncAccount.DATABASE_TABLE };
  }

  @Override
  public void onCreate(SQLiteDatabase a_Db) {
    try {
      if (AppConfig.DEBUG) {
        Log.d("VODAFONEBACKUP", TAG + "onCreate " + SyncAccount.DATABASE_TABLE + " table");
      }
      // A failing create is logged rather than rethrown, so the caller carries on even if the
      // table was not made.
      a_Db.execSQL(SyncAccount.DATABASE_CREATE);
    } catch (SQLException e) {
      Log.e("VODAFONEBACKUP_SRV", TAG, e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
    if (AppConfig.DEBUG) {
      Log.d("VODAFONEBACKUP", TAG + "Upgrading database from version " + a_OldVersion + " to " + a_NewVersion);
    }
    int upgradeVersion = a_OldVersion;

    // Upgrades to version 2.
    if (upgradeVersion == 1) {
      // Both columns are added without a default, so rows that existed at version 1 hold NULL in
      // them.
      a_Db.execSQL("ALTER TABLE " + SyncAccount.DATABASE_TABLE + " ADD COLUMN " + SyncAccount.HIDDEN + " INTEGER");
      a_Db.execSQL("ALTER TABLE " + SyncAccount.DATABASE_TABLE + " ADD COLUMN " + SyncAccount.NAME_VISIBLE + " INTEGER");
      upgradeVersion++;
    }
  }

  @Override
  public String getProviderId() {
    return PROVIDER_ID;
  }

  @Override
  public int getProviderVersion() {
    return PROVIDER_VERSION;
  }
}
