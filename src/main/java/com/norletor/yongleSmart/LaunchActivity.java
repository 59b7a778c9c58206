/*
 * Once consent is given, opens StartLogoActivity and closes this launch screen.
 */
package com.norletor.yongleSmart;

import android.content.Intent;

import com.norletor.privacy.PrivacyMainActivity;

public class LaunchActivity extends PrivacyMainActivity {
    @Override
    protected void onAgree() {
        startActivity(new Intent(this, StartLogoActivity.class));
        finish();
    }
}
