package com.dalvato.vodafoneaddressbookbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.vodafoneaddressbookbackup.widget.PopupActivity;
import com.dalvato.widget.WidgetOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The main screen shows the last backup from the history, starts and stops a backup and follows it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void showsLastBackupThenStartsFollowsAndStopsOne() {
        long date = 1_700_000_000_000L;
        TDataBaseParameters contacts = new TDataBaseParameters();
        contacts.DbId = 2;
        contacts.ResultsValues = new int[4][3];
        contacts.ResultsValues[0][0] = 2;
        contacts.ResultsValues[0][2] = 1;
        ArrayList<TDataBaseParameters> dbs = new ArrayList<TDataBaseParameters>();
        dbs.add(contacts);
        SyncProvider.saveHistory(app, 0, date, 1000, 0, false, 0, 0, dbs, true, -1, null);
        new SyncProvider.TSyncLastOperation(0, 2, 0, "Ann Smith", "1", 0, null, 201, date, date).create(app);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.main_last_status) + " " + DateTools.getFormattedDate(date),
                text(main, R.id.last_sync_date));
        assertEquals("3 contacts backed up", text(main, R.id.contacts_count));
        main.findViewById(R.id.show_history_button).performClick();
        ListView history = (ListView) main.findViewById(R.id.last_operation_list);
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Ann Smith", ((TextView) row.findViewById(R.id.last_operation_contact_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.last_operation_sync_date)).getText().toString().startsWith("added on "));

        main.findViewById(R.id.start_sync).performClick();
        Intent start = lastBroadcast(SyncManager.ACTION_START_SYNC);
        assertEquals(SyncManager.SYNC_TYPE_MANUAL, start.getIntExtra(SyncManager.SYNC_SERVICE_SYNC_TYPE, -1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.stop_sync).getVisibility());

        app.sendBroadcast(new Intent(SyncManager.ACTION_SYNC_STATE).putExtra(SyncManager.SYNC_STATE, 12)
                .putExtra(SyncManager.ITEM_COUNT, 4L).putExtra(SyncManager.DATABASE_ID, 2L));
        app.sendBroadcast(new Intent(SyncManager.ACTION_SYNC_STATE).putExtra(SyncManager.SYNC_STATE, 4)
                .putExtra(SyncManager.ITEM_NAME, "Bob").putExtra(SyncManager.CURRENT_ITEM, 2L));
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.sync_send_item) + " Bob", text(main, R.id.sync_progress_item_name));
        assertEquals("50%", text(main, R.id.sync_progress_item_percent));

        main.findViewById(R.id.stop_sync).performClick();
        lastBroadcast(SyncManager.ACTION_STOP_SYNC);
        app.sendBroadcast(new Intent(SyncManager.ACTION_SYNC_TERMINATED).putExtra(SyncManager.SYNC_OK, false)
                .putExtra(SyncManager.SYNC_RET_ERROR, 8228));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.start_sync).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.stop_sync).getVisibility());
    }

    @Test
    public void menuOpensSettingsHelpAndAccounts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_faq);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_sync_db);
        Intent accounts = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dalvato.vodafoneaddressbookbackup.VIEW_SYNC_DB", accounts.getAction());
    }

    @Test
    public void progressArrivingAfterAStoppedSyncEndedLeavesBackUpNow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_sync).performClick();
        main.findViewById(R.id.stop_sync).performClick();
        app.sendBroadcast(new Intent(SyncManager.ACTION_SYNC_TERMINATED).putExtra(SyncManager.SYNC_OK, false)
                .putExtra(SyncManager.SYNC_RET_ERROR, 8228));
        app.sendBroadcast(new Intent(SyncManager.ACTION_SYNC_STATE).putExtra(SyncManager.SYNC_STATE, 6));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.start_sync).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.stop_sync).getVisibility());
    }

    @Test
    public void firstUseAndExpiredSessionIntentsLeadToSetUpAndLogIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(SyncManager.ACTION_ENABLE_SERVICE)).setup().get();
        assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(SyncManager.ACTION_VIEW_MESSAGE_TOKEN_EXPIRED).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        Intent popup = shadowOf(main).getNextStartedActivity();
        PopupActivity screen = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
        assertEquals(main.getString(R.string.error_expire_token), text(screen, R.id.popup_text));
        screen.findViewById(R.id.button_positive).performClick();
        shadowOf(main).receiveResult(popup, shadowOf(screen).getResultCode(), null);
        assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void pickFromMenuButton(MainActivity main, int itemId) {
        main.findViewById(R.id.main_menu_button).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View shown = ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
        assertTrue("the menu button opened no menu", shown instanceof ListView);
        ListView menu = (ListView) shown;
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
    }

    @Test
    public void menuButtonOpensTheMenuWithoutAMenuKeyEachTime() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        pickFromMenuButton(main, R.id.menu_faq);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pickFromMenuButton(main, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** An overlay notification added just after the last one expired ends the toast refresh when it expires. */
    @Test
    public void overlayNotificationAfterTheLastExpiredStopsRefreshingWhenItExpires() {
        WidgetOverlay overlay = new WidgetOverlay(app, android.R.layout.simple_list_item_1);
        overlay.addNotification("first");
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        overlay.addNotification("second");
        ShadowLooper.idleMainLooper(310, TimeUnit.SECONDS);
        int shown = ShadowToast.shownToastCount();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
