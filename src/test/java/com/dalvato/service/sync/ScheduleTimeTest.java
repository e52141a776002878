package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvato.app.service.VodafoneAdressBookService;
import com.dalvato.service.DeviceService;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;
import com.ixvoza.addressbook.Host;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The schedule's time rules on fixed dates: the app's schedule manager, created with its settings
 * from servicefactory.xml by the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTimeTest {

    private DeviceService mService;
    private ServiceParserConfig.TServiceParameters mParameters;

    @Before
    public void setUp() throws Exception {
        Handset.start();
        mService = (DeviceService) Host.service(VodafoneAdressBookService.class);
        for (ServiceParserConfig.TServiceComponentClass component : mService.loadConfig()) {
            if ("SyncScheduleManager".equals(component._name)) {
                mParameters = component._parameters;
            }
        }
    }

    private SyncScheduleManager create() {
        SyncScheduleManager manager = new SyncScheduleManager();
        manager.onCreate(mService, mParameters, new HashMap<Object, Object>());
        return manager;
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar;
    }

    /**
     * On the last day of a month shorter than the chosen day, the backup falls on the chosen day of
     * the next month, whatever the hour of the backup and the hour it is now.
     */
    @Test
    public void monthlyFromShortMonthEndAimsAtChosenDay() {
        SyncScheduleManager manager = create();
        PreferencesManager.setInt(Handset.app(), PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", 30);
        // 28 February 2026 -> 30 March 2026
        assertEquals(30, manager.getMonthlyDelay(at(2026, Calendar.FEBRUARY, 28, 0, 5), false));
        assertEquals(30, manager.getMonthlyDelay(at(2026, Calendar.FEBRUARY, 28, 23, 55), false));
        PreferencesManager.setInt(Handset.app(), PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", 31);
        // 30 April 2026 -> 31 May 2026
        assertEquals(31, manager.getMonthlyDelay(at(2026, Calendar.APRIL, 30, 0, 5), false));
        assertEquals(31, manager.getMonthlyDelay(at(2026, Calendar.APRIL, 30, 23, 55), false));
    }

    /** The minute of the scheduled backups is drawn once per install, among all 60 minutes of the hour. */
    @Test
    public void scheduleMinuteCoversTheHour() {
        Set<Integer> minutes = new HashSet<>();
        for (int i = 0; i < 1500; i++) {
            PreferencesManager.setInt(Handset.app(), PreferencesManager.PREFS_NAME, "scheduleminute", -1);
            create();
            minutes.add(PreferencesManager.getInt(Handset.app(), PreferencesManager.PREFS_NAME, "scheduleminute", -1));
        }
        assertTrue(minutes.toString(), minutes.contains(59));
        assertEquals(60, minutes.size());
    }
}
