/*
 * Runs MainActivityM3RF against a TestDevice process in the same way as the DM test, reusing its
 * enter and checkMenu helpers. Its addresses differ from DM's, and some values are scaled: word
 * registers hold tenths or hundredths that the screen shows as decimals, and set-point entries are
 * multiplied before they are written.
 */
package com.norletor.yongleSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/**
 * The M3RF screen against the pool controller's stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityM3RFTest {
    private TestDevice device;
    private ActivityController<MainActivityM3RF> controller;

    /**
     * As in the DM test, the device's constructor writes the settings before the activity is
     * built.
     */
    private MainActivityM3RF open(String... registers) throws Exception {
        device = new TestDevice(registers);
        controller = Robolectric.buildActivity(MainActivityM3RF.class).setup();
        return controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        device.close();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) controller.get().findViewById(id)).isChecked();
    }

    @Test
    public void pollShowsScaledValues() throws Exception {
        // The raw presets trace the scaling per field: 253 shows as 25.3, 725 as 7.25, 150 as 1.5,
        // while 650 stays 650. Among the set points, 720 shows as 7.2, 120 as 1.2, and 28 and 700
        // are shown unscaled.
        MainActivityM3RF activity = open("U16@I:R15048=253", "U16@I:R15052=725", "U16@I:R15050=650",
                "U16@I:R15054=150", "U16@I:R15248=28", "U16@I:R15252=720", "U16@I:R15250=700", "U16@I:R15254=120",
                "B01@I:R1064.b0=1", "B01@I:R1064.b7=1", "B01@I:R1065.b0=1", "B01@I:R6.b7=1");
        // Waits for the online label, then for tv_set_cl, before reading the other fields.
        TestDevice.waitUntil(() -> "(在线)".equals(text(R.id.tv_connected)), 10000);
        TestDevice.waitUntil(() -> "1.2".equals(text(R.id.tv_set_cl)), 5000);
        assertEquals("25.3 7.25 650 1.5", text(R.id.tv_temp) + " " + text(R.id.tv_ph) + " " + text(R.id.tv_orp)
                + " " + text(R.id.tv_cl));
        assertEquals("28 7.2 700", text(R.id.tv_set_temp) + " " + text(R.id.tv_set_ph) + " " + text(R.id.tv_set_orp));
        // The bit presets under R1064, R1065 and R6 must check exactly switches 1, 8 and 9 of
        // those asserted and select iv_eng.
        assertTrue(checked(R.id.switch1) && checked(R.id.switch8) && checked(R.id.switch9));
        assertFalse(checked(R.id.switch2) || checked(R.id.switch7));
        ImageView eng = activity.findViewById(R.id.iv_eng);
        assertTrue(eng.isSelected());
        // Both the selected state and the drawable resource must follow the polled bit.
        assertEquals(R.drawable.eng_on, shadowOf(eng.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.m3rf_status), text(R.id.tv_shagang_status));
    }

    @Test
    public void controlsWriteTheirAddresses() throws Exception {
        // No presets, so every control starts off and each click writes 1.
        MainActivityM3RF activity = open();
        activity.findViewById(R.id.switch3).performClick();
        // Writes put a colon before the bit number, unlike the dot in the polled presets; the
        // device accepts both forms.
        device.waitForLine("write B01@I:R0:b2=1");
        activity.findViewById(R.id.switch9).performClick();
        device.waitForLine("write B01@I:R1:b0=1");

        MainActivityDMTest.enter(activity.findViewById(R.id.tv_set_ph), "");
        // The empty entry writes nothing, and 7.5 is written as 750 in hundredths, matching 720
        // shown as 7.2; the count check confirms one write.
        MainActivityDMTest.enter(activity.findViewById(R.id.tv_set_ph), "7.5");
        device.waitForLine("write U16@I:R15252=750");
        assertEquals(1, device.lines.stream().filter(line -> line.startsWith("write U16@I:R15252=")).count());
        // Temperature is written unscaled, as the poll shows 28 for 28.
        MainActivityDMTest.enter(activity.findViewById(R.id.tv_set_temp), "28");
        device.waitForLine("write U16@I:R15248=28");

        activity.findViewById(R.id.iv_eng).performClick();
        device.waitForLine("write B01@I:R6:b6=1");
        // The polls since the first click still read switch 3 as off; that is not written back.
        assertFalse(device.lines.contains("write B01@I:R0:b2=0"));
    }

    @Test
    public void clockIsSyncedAfterThreeSeconds() throws Exception {
        Calendar before = Calendar.getInstance();
        open();
        // The M3RF clock registers differ from DM's; waitForClock accepts the hour and minute from
        // either end of the wait.
        device.waitForClock("U16@I:R14848", "U16@I:R14850", before);
    }

    @Test
    public void connectionSettingsAndMenu() throws Exception {
        device = new TestDevice();
        // As in the DM test, the settings are first pointed at an unused port, so the switch write
        // proves the entered send port was applied.
        TestDevice.pointSettingsAt(TestDevice.freePort());
        controller = Robolectric.buildActivity(MainActivityM3RF.class).setup();
        MainActivityM3RF activity = controller.get();
        MainActivityDMTest.enter(activity.findViewById(R.id.et_send_port), "" + device.port);
        // The empty entry must leave the earlier valid port in place, as the reopened screen
        // confirms.
        MainActivityDMTest.enter(activity.findViewById(R.id.et_send_port), "");
        MainActivityDMTest.enter(activity.findViewById(R.id.et_recv_port), "12361");
        activity.findViewById(R.id.switch1).performClick();
        device.waitForLine("write B01@I:R0:b0=1");
        MainActivityDMTest.checkMenu(activity);

        // A new activity after destroy must show the send and receive ports saved from this one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivityM3RF.class).setup();
        assertEquals("" + device.port, text(R.id.et_send_port));
        assertEquals("12361", text(R.id.et_recv_port));
    }
}
