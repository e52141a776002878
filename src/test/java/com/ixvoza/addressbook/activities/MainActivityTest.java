package com.ixvoza.addressbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;

import com.ixvoza.addressbook.R;
import com.ixvoza.addressbook.dialogs.InfoDialog;
import com.ixvoza.addressbook.dialogs.InfoDialogDisable;
import com.ixvoza.addressbook.utility.AlarmHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The launch screen; the operator list comes from assets/enabled_opcos.json (214/001 is in it). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch(String simOperator) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static DialogFragment dialog(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void opensBackupAppWhenInstalled() {
        ComponentName backup = new ComponentName(MainActivity.PK_BACKUPPLUS, MainActivity.PK_BACKUPPLUS + ".Launcher");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(backup);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(backup, filter);

        launch("21401");

        assertEquals(backup, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
    }

    @Test
    public void enabledOperatorInstallNowOpensStore() {
        MainActivity activity = launch("21401");
        DialogFragment dialog = dialog(activity, InfoDialog.TAG);
        assertTrue(dialog instanceof InfoDialog);

        dialog.getView().findViewById(R.id.bt_updatenow).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MainActivity.PK_BACKUPPLUS, store.getData().getQueryParameter("id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopRemindingCancelsTheAlarm() {
        MainActivity activity = launch("21401");
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

        dialog(activity, InfoDialog.TAG).getView().findViewById(R.id.bt_stop).performClick();

        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertTrue(new AlarmHandler(app).IsDisabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void operatorNotEnabledGetsInfoDialogDisable() {
        MainActivity activity = launch("99999");
        DialogFragment dialog = dialog(activity, InfoDialogDisable.TAG);
        assertTrue(dialog instanceof InfoDialogDisable);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(InfoDialog.TAG));

        dialog.getView().findViewById(R.id.bt_ok).performClick();

        assertTrue(activity.isFinishing());
    }
}
