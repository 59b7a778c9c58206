/*
 * Drives MainActivityDM under Robolectric against a TestDevice process on loopback, checking that
 * polled registers reach the views, that controls write their addresses, that the clock is synced,
 * that connection settings apply and persist, and that the menu opens the agreement screens. Each
 * test either calls open, which starts the device first so its port is in SP_SAVE before the
 * activity is built, or builds both itself. close tears down the activity before killing the
 * process. Presets reach the device on its command line, and its writes come back as printed
 * lines.
 */
package com.norletor.yongleSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norletor.privacy.PrivacyPolicyActivity;
import com.norletor.privacy.UserProtocolActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The DM screen against the pool controller's stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDMTest {
    /**
     * Every test assigns this before building the activity, so close can close it without a null
     * check.
     */
    private TestDevice device;
    private ActivityController<MainActivityDM> controller;

    /**
     * The TestDevice constructor calls pointSettingsAt, so building the device first puts its port
     * into SP_SAVE ahead of the activity's setup.
     */
    private MainActivityDM open(String... registers) throws Exception {
        device = new TestDevice(registers);
        controller = Robolectric.buildActivity(MainActivityDM.class).setup();
        return controller.get();
    }

    @After
    public void close() {
        // Null when a test failed before building the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        device.close();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** Taps the view, types into the input dialog that opens and confirms. */
    static void enter(TextView view, String typed) {
        view.performClick();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        dialog.tvInput.setText(typed);
        dialog.btnConfirm.performClick();
    }

    @Test
    public void connectionSettingsApplyAtOnceAndAreSaved() throws Exception {
        // The device constructor points the settings at its port, and the next lines repoint them
        // at a port nobody listens on. The switch write below then reaches the device only if the
        // send port entered in the dialog takes effect.
        device = new TestDevice();
        // freePort closes its socket before returning, so this number is unbound and nothing
        // answers on it.
        int unused = TestDevice.freePort();
        TestDevice.pointSettingsAt(unused);
        controller = Robolectric.buildActivity(MainActivityDM.class).setup();
        MainActivityDM activity = controller.get();

        TextView sendPort = activity.findViewById(R.id.et_send_port);
        sendPort.performClick();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        // The send-port dialog must open prefilled with the current setting.
        assertEquals("" + unused, dialog.tvInput.getText().toString());
        dialog.tvInput.setText("" + device.port);
        dialog.btnConfirm.performClick();
        assertEquals("" + device.port, sendPort.getText().toString());
        // Non-numeric input is rejected, so the field keeps the device's port.
        enter(sendPort, "abc");
        assertEquals("" + device.port, sendPort.getText().toString());
        enter(activity.findViewById(R.id.et_recv_port), "12360");

        // This write can only arrive through the newly entered port, which proves the change
        // applied without reopening the screen.
        activity.findViewById(R.id.switch4).performClick();
        device.waitForLine("write B01@X:S1:P2:0.b3=1");

        // The preferences are checked after destroy, then a new activity must show the saved
        // values.
        controller.pause().stop().destroy();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("SP_SAVE", 0);
        assertEquals("" + device.port, sp.getString("SEND_PORT", null));
        assertEquals("12360", sp.getString("RECEIVE_PORT", null));
        controller = Robolectric.buildActivity(MainActivityDM.class).setup();
        assertEquals("" + device.port, text(R.id.et_send_port));
        // The IP was never edited, so it is still the loopback address that pointSettingsAt wrote.
        assertEquals("127.0.0.1", text(R.id.et_send_ip));
        assertEquals("12360", text(R.id.et_recv_port));
    }

    @Test
    public void pollShowsTheDeviceValues() throws Exception {
        // Each argument presets one register before the device listens: word registers for the
        // eight time fields, bit registers for the switches and the status.
        MainActivityDM activity = open("U16@X:S1:P2:6996=8", "U16@X:S1:P2:6998=30", "U16@X:S1:P2:7000=18",
                "U16@X:S1:P2:7002=5", "U16@X:S1:P2:7012=19", "U16@X:S1:P2:7014=10", "U16@X:S1:P2:7016=23",
                "U16@X:S1:P2:7018=45", "B01@X:S1:P2:314.b1=1", "B01@X:S1:P2:4.b3=1", "B01@X:S1:P2:60.b5=1");
        // Waits for the connected label, then for the last time field, before reading the other
        // seven fields at once.
        TestDevice.waitUntil(() -> "连接".equals(text(R.id.tv_connected)), 10000);
        TestDevice.waitUntil(() -> "45".equals(text(R.id.tv_stop_pm_m)), 5000);
        assertEquals("8 30 18 5 19 10 23", text(R.id.tv_start_am_h) + " " + text(R.id.tv_start_am_m) + " "
                + text(R.id.tv_stop_am_h) + " " + text(R.id.tv_stop_am_m) + " " + text(R.id.tv_start_pm_h) + " "
                + text(R.id.tv_start_pm_m) + " " + text(R.id.tv_stop_pm_h));
        // Of the four checkboxes, switch2 and sw_timing_pm must be checked and the other two
        // unchecked.
        assertFalse(((CheckBox) activity.findViewById(R.id.switch1)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.switch2)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.sw_timing_am)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.sw_timing_pm)).isChecked());
        TextView status = activity.findViewById(R.id.tv_shagang_status);
        // The status bit preset must set both the label text and a red text colour.
        assertEquals("沙缸需反冲洗", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // The polled switch states are not written back.
        assertTrue(device.lines.stream().noneMatch(line -> line.startsWith("write B01")));
    }

    @Test
    public void controlsWriteTheirAddresses() throws Exception {
        // With no presets every register reads 0, so each click below turns its control on.
        MainActivityDM activity = open();
        activity.findViewById(R.id.sw_timing_am).performClick();
        device.waitForLine("write B01@X:S1:P2:1.b7=1");

        TextView startPmH = activity.findViewById(R.id.tv_start_pm_h);
        // An empty entry and 7.5 must write nothing; only 07 writes, parsed to 7, and the count
        // check below confirms the single write.
        enter(startPmH, "");
        enter(startPmH, "7.5");
        enter(startPmH, "07");
        assertEquals("7", startPmH.getText().toString());
        device.waitForLine("write U16@X:S1:P2:7012=7");
        assertEquals(1, device.lines.stream().filter(line -> line.startsWith("write U16@X:S1:P2:7012=")).count());
    }

    @Test
    public void clockIsSyncedAfterStart() throws Exception {
        // Captured before open, so an hour or minute rollover during the test still matches either
        // this reading or the later one.
        Calendar before = Calendar.getInstance();
        open();
        device.waitForClock("U16@X:S1:P2:6496", "U16@X:S1:P2:6498", before);
    }

    @Test
    public void menuOpensTheAgreementTexts() throws Exception {
        // The menu check is shared with the M3RF test.
        checkMenu(open());
    }

    /** The screen's own menu, inflated into a popup's menu; each item opens its text. */
    static void checkMenu(Activity activity) {
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to inflate into without showing
        // anything.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("用户协议", menu.findItem(R.id.action_user_protocol).getTitle().toString());
        // Each selection must return true and start its screen, which the shadow records as the
        // next started intent.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_user_protocol)));
        assertEquals(UserProtocolActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("隐私政策", menu.findItem(R.id.action_privacy_policy).getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_privacy_policy)));
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
