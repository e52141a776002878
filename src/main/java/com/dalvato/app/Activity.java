package com.dalvato.app;

import android.os.Bundle;
import android.util.Log;

import com.ixvoza.seclib.smapi.SmapiLog;
import com.dalvato.service.appstate.AppStateManager;
import com.dalvato.widget.ApplicationEx;

/**
 * This class extends the standard Activity one to add specific basic features.
 * It allows to record activity state and to send global event broadcast.
 */
public class Activity extends android.app.Activity {
   private final static String TAG = "android.app.Activity - ";

   @Override
       protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onCreate");
   }

   /**
    * {@inheritDoc}
    */
   protected void onPause() {
      super.onPause();

      if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onPause");

      // Reports that the app has left the foreground. onResume reports the opposite.
      AppStateManager.broadcastAppStateChanged(this, false);
      if (AppConfig.ENABLE_SMAPI) {
         ApplicationEx appEx = (ApplicationEx) getApplication();
         // While paused, the navigation timer runs. onResume and onDestroy stop it.
         appEx.startNavigationTimer();
      }
   }

   /**
    * {@inheritDoc}
    */
   protected void onResume() {
      super.onResume();

      if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onResume");

      AppStateManager.broadcastAppStateChanged(this, true);
      if (AppConfig.ENABLE_SMAPI) {
         ApplicationEx appEx = (ApplicationEx) getApplication();

         // Add a navigation event if methods called (and processed) do not stop context before
         if (appEx.mResumeState == true) {
            // The current context is passed both as the source and as the target of the resume
            // event.
            SmapiLog.createClientLog("client-resume", ApplicationEx.smapiActualContext, null, 
                  ApplicationEx.smapiActualContext, false, null);
         }
         appEx.stopNavigationTimer();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onDestroy");

      if (AppConfig.ENABLE_SMAPI) {
         ApplicationEx appEx = (ApplicationEx ) getApplication();
         // Stops the timer here too, so a destroy that follows a pause doesn't leave it running.
         appEx.stopNavigationTimer();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "onStop");
   }
}
