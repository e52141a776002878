package com.ixvoza.addressbook.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.addressbook.R;
import com.ixvoza.addressbook.activities.OpenMarket;
import com.ixvoza.addressbook.provider.ContactsProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    private static final String TAG = Utility.class.getName();
    /**
     * While this is false, every log helper below is a no-op.
     */
    public static final boolean LOG_INFO = false;  // enable debug messages


         /**
         * Sends the notification that opens the market screen
      *
         * @param context the context
      */
    public static void sendNotification(Context context) {
        NotificationCompat.Builder notifyBuilder;
        notifyBuilder = new NotificationCompat.Builder(context);

        notifyBuilder.setContentTitle(context.getString(R.string.title_getmsg));

        notifyBuilder.setSmallIcon(R.drawable.message_app_icon);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        bigTextStyle.bigText(context.getString(R.string.noty_msgplus));
        notifyBuilder.setStyle(bigTextStyle);
        notifyBuilder.setContentText(context.getString(R.string.noty_msgplus));

        // Pattern: wait 100 ms, vibrate 200 ms, pause 100 ms, vibrate 500 ms.
        notifyBuilder.setVibrate(new long[] { 100, 200, 100, 500 });
        notifyBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notifyBuilder.setAutoCancel(true);

        notifyBuilder.setContentIntent(Utility.createPendingIntent(context, false, true));
        // Id 0 is the same id removeNotification cancels, and a new notification replaces the one
        // shown.
        Utility.getNotificationManager(context).notify(0, notifyBuilder.build());
    }

    public static final PendingIntent createPendingIntent( Context mContext, boolean newTask, boolean updateTask )
    {
        // -1 means no flag chosen yet, so the first flag replaces it instead of being ORed into
        // its set bits.
        int flags = -1;
        if ( newTask )
        {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        if ( updateTask )
        {
            if ( flags == -1 )
            {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            else
            {
                flags |= PendingIntent.FLAG_UPDATE_CURRENT;
            }
        }

        Intent vibIntentM = new Intent(mContext, OpenMarket.class);
        vibIntentM.setAction("OpenMarketBody");


        // A fixed request code of 123 means the same PendingIntent is reused each time. With
        // FLAG_UPDATE_CURRENT its intent is refreshed.
        PendingIntent vibIntent = PendingIntent.getActivity(mContext, 123, vibIntentM, flags);
        return vibIntent;
    }

    /**
     * Gets the notification manager service
     *
     * @param context The context
     * @return see above
     */
    public static final NotificationManager getNotificationManager( Context context )
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public static void removeNotification(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancel(0);
    }



    /**
     * Tries the store app's market scheme first and falls back to the web URL when no activity
     * handles it.
     */
    public static void linkToMarketApp(Context context, String appId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appId + "&referrer=group_contacts_linkapp"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId + "&referrer=group_contacts_linkapp"));
            context.startActivity(intent);
        }
    }

    public static Intent getIntentLauncher(Context c) {
        PackageManager manager = c.getPackageManager();
        return manager.getLaunchIntentForPackage("com.ixvoza.backupplus");
    }

    /**
     * enable=true hides the launcher entry by disabling MainActivity. DONT_KILL_APP keeps the
     * running process alive.
     */
    public static void hideIcon(Context context, boolean enable) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int status = enable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

        ComponentName componentName = new ComponentName(packageName, packageName+".activities.MainActivity");
        pm.setComponentEnabledSetting(componentName, status, PackageManager.DONT_KILL_APP);

    }
    public static void disablePowerCon(Context context) {
        String packageName=context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if(pm!=null)
        {
            Utility.logInfo(TAG,"Disable power connect");
            ComponentName componentName = new ComponentName(packageName, packageName+".broadcast.InitReceiver");
            pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
        }
    }
    public static void disableBootComplete(Context context) {
        String packageName=context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if(pm!=null)
        {
            Utility.logInfo(TAG,"Disable boot completed");
            ComponentName componentName = new ComponentName(packageName, packageName+".broadcast.BootCompletedReceiver");
            pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
        }
    }
    public static void disablePackageReceiver(Context context)
    {
        String packageName=context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if(pm!=null)
        {
            Utility.logInfo(TAG,"Disable package receiver");
            ComponentName componentName = new ComponentName(packageName, packageName+".broadcast.PackageReceiver");
            pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
        }
    }
    public static void disableAlarmReceiver(Context context)
    {
        String packageName=context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if(pm!=null)
        {
            Utility.logInfo(TAG,"Disable alarm receiver");
            ComponentName componentName = new ComponentName(packageName, packageName+".broadcast.AlarmReceiver");
            pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
        }

    }


    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Any exception, including a null active network, counts as not connected.
     */
    public static boolean isConnected(Context context) {
        boolean value = false;
        ConnectivityManager conMgr = getConnectivityManager(context);
        try {
            value = conMgr.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            value = false;
        }
        return value;
    }

    /**
     * The SIM operator string is the 3-digit MCC followed by the MNC, so "21401" gives "214" and
     * "01". An empty or short string gives null.
     */
    public static String getMcc(Context context) {
        String mcc = null;
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tel.getSimOperator();
            mcc = networkOperator.substring(0, 3);
        } catch (Exception e) {

        }
        return mcc;
    }

    /**
     * Everything after the first three characters. It is null when the operator string cannot be
     * read.
     */
    public static String getMnc(Context context) {
        String mnc = null;
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tel.getSimOperator();
            mnc = networkOperator.substring(3);
        } catch (Exception e) {

        }
        return mnc;
    }


    /**
     * Reads the whole asset in one read, sized by available(). Returns null on an IO error, and
     * the caller's JSONObject constructor then throws.
     */
    public static String loadJSONFromAsset(Context context, String jsonFile) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(jsonFile);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            return null;
        }
        return json;

    }

    /**
     * With MCC and MNC present, the MNC is left-padded to three digits and both are matched
     * exactly. Without them, the match is on country_opco against the default language code. Any
     * matching row gives true.
     */
    public static boolean checkEnableOpco(Context context) {
        String mcc = Utility.getMcc(context);
        String mnc = Utility.getMnc(context);

        String selection = null;
        String[] selectionArgs = null;

        if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)) {
            int length = mnc.length();
            if (length == 2) {
                mnc = "0" + mnc;
            } else if (length == 1) {
                mnc = "00" + mnc;
            }
            selection = "mcc_opco=? AND mnc_opco=?";
            selectionArgs = new String[]{mcc, mnc};


        } else {
            selection = "country_opco=?";
            selectionArgs = new String[]{Locale.getDefault().getLanguage()};
        }

        if (!TextUtils.isEmpty(selection) && selectionArgs != null) {
            Cursor cursor = context.getContentResolver().query(ContactsProvider.OPCO_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                boolean found = cursor.moveToFirst();
                cursor.close();
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Formats in the default time zone and locale. Returns "xx" if formatting throws.
     */
    public static String getDate(long timeStamp) {
        try {
            DateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
            Date netDate = (new Date(timeStamp));
            return sdf.format(netDate);
        } catch (Exception ex) {
            return "xx";
        }
    }


    public static void logError(String tag, String message,Exception e) {
        if(LOG_INFO)
        {
            Log.e(tag, message,e);
        }
    }

    public static void logError(String tag, String message) {
        if(LOG_INFO)
        {
            Log.e(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if(LOG_INFO)
        {
            Log.i(tag, message);
        }
    }
    public static void logWarn(String tag, String message) {
        if(LOG_INFO)
        {
            Log.w(tag, message);
        }
    }
    public static void logDebug(String tag, String message) {
        if(LOG_INFO)
        {
            Log.d(tag, message);
        }
    }

}
