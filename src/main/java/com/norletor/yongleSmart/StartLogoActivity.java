/*
 * Splash screen that loads local data, waits two seconds, then opens either the model picker or
 * the main screen for the saved model.
 */
package com.norletor.yongleSmart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartLogoActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_start_logo);

        setTitle("泳池智能管家启动中...");
        // Must run before the delayed getDeviceType read.
        LocalDataUtils.init(this);

        toDeviceActivity();
    }

    private void toDeviceActivity() {
        getWindow().getDecorView().postDelayed(() -> {
            int type = LocalDataUtils.getDeviceType();
            // A negative type means no model saved yet; otherwise 1, for example, opens
            // MainActivityM3RF, matching SettingActivity's order.
            if (type < 0)
                startActivity(new Intent(this, SettingActivity.class));
            else {
                Class[] classes = {MainActivityDM.class, MainActivityM3RF.class};
                startActivity(new Intent(this, classes[type]));
            }
            finish();
        }, 2000L);
    }
}
