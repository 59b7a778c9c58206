/*
 * Shows the privacy policy string in the shared activity_text layout's only text view; the screen
 * holds no other state or behaviour.
 */
package com.norletor.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.tv_text)).setText(R.string.privacy_policy_text);
    }
}
