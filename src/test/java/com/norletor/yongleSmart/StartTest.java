/*
 * Walks the app's entry flow under Robolectric: the agreement screen's buttons and links, the
 * start screen's two-second delay before it opens the stored model or the model choice, and the
 * choice screen storing a model only when its dialog is confirmed. Started activities are only
 * recorded by the shadow, not launched, so a test builds the next screen from the recorded intent
 * when it needs to check it.
 */
package com.norletor.yongleSmart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.norletor.privacy.PrivacyPolicyActivity;
import com.norletor.privacy.UserProtocolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * First launch, the agreement texts, the start screen and the model choice.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Takes the oldest recorded startActivity intent, or null when none is left, so each call
     * consumes one.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void agreeGoesOnAndIsRemembered_disagreeCloses() {
        // Preferences persist within the test method, so each of the three launches sees what the
        // earlier ones stored.
        Activity first = Robolectric.setupActivity(LaunchActivity.class);
        first.findViewById(R.id.btn_disagree).performClick();
        assertTrue(first.isFinishing());
        // Disagreeing finishes without starting anything and, as the second launch shows, stores
        // no agreement.
        assertNull(next(first));

        Activity second = Robolectric.setupActivity(LaunchActivity.class);
        second.findViewById(R.id.btn_agree).performClick();
        assertEquals(StartLogoActivity.class.getName(), next(second).getComponent().getClassName());
        assertTrue(second.isFinishing());

        Activity third = Robolectric.setupActivity(LaunchActivity.class);
        // Once agreement is stored, the screen never shows its buttons and forwards to the start
        // screen at once.
        assertNull(third.findViewById(R.id.btn_agree));
        assertEquals(StartLogoActivity.class.getName(), next(third).getComponent().getClassName());
        assertTrue(third.isFinishing());
    }

    @Test
    public void agreementLinksOpenTheirTexts() {
        Activity launch = Robolectric.setupActivity(LaunchActivity.class);
        launch.findViewById(R.id.tv_protocol).performClick();
        // Each link's recorded intent is fed to a fresh activity to check the text it displays.
        Activity protocol = Robolectric.buildActivity(UserProtocolActivity.class, next(launch)).setup().get();
        assertEquals(launch.getString(R.string.user_protocol_text),
                ((TextView) protocol.findViewById(R.id.tv_text)).getText().toString());

        launch.findViewById(R.id.tv_privacy).performClick();
        Activity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next(launch)).setup().get();
        assertEquals(launch.getString(R.string.privacy_policy_text),
                ((TextView) privacy.findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void startScreenOpensTheStoredModel() {
        LocalDataUtils.init(RuntimeEnvironment.getApplication());
        // Model 1 is stored before the start screen is created, and the assertion below shows it
        // routes to MainActivityM3RF.
        LocalDataUtils.setDeviceType(1);
        Activity start = Robolectric.setupActivity(StartLogoActivity.class);
        // Nothing has started at 1900 ms; after 100 ms more, 2000 ms in all, the M3RF screen
        // opens, which pins the delay between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(next(start));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivityM3RF.class.getName(), next(start).getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void modelChoiceStoresOnlyOnOk() {
        // No model is stored in this test, so after the delay the start screen opens the choice
        // screen, and the type reads -1 below.
        Activity start = Robolectric.setupActivity(StartLogoActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent choice = next(start);
        assertEquals(SettingActivity.class.getName(), choice.getComponent().getClassName());
        Activity setting = Robolectric.buildActivity(SettingActivity.class, choice).setup().get();

        setting.findViewById(R.id.btn2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling must leave the type at -1 and keep the choice screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click posted to the main looper before the stored value is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(-1, LocalDataUtils.getDeviceType());
        assertFalse(setting.isFinishing());

        setting.findViewById(R.id.btn2).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming stores 1 for btn2, opens the M3RF screen and finishes the choice screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, LocalDataUtils.getDeviceType());
        assertEquals(MainActivityM3RF.class.getName(), next(setting).getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }
}
