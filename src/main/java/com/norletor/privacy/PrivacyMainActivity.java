/*
 * Shows a consent screen with links to the user protocol and privacy policy, unless agreement is
 * already stored in the "app" preferences file. Agreeing saves that flag, then calls the onAgree
 * hook. Disagreeing closes the screen through onDisagree. Subclasses override these two hooks to
 * decide where the app goes next, and this class keeps the stored flag and the layout wiring.
 */
package com.norletor.privacy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class PrivacyMainActivity extends Activity {
    private static final String KEY_HAS_AGREE = "KEY_HAS_AGREE";
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences and editor are kept in fields so the agree button's listener can write
        // through the same editor later.
        this.sharedPreferences = getSharedPreferences("app", MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();
        // The return skips setContentView. A subclass whose onAgree does not leave the screen
        // would therefore show an empty activity.
        if (this.sharedPreferences.getBoolean(KEY_HAS_AGREE, false)) {
            onAgree();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.tv_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PrivacyMainActivity.this.showUserProtocolActivity();
            }
        });
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PrivacyMainActivity.this.showPrivacyPolicyActivity();
            }
        });
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // commit writes synchronously, so the flag is on disk before onAgree navigates
                // away or finishes.
                PrivacyMainActivity.this.editor.putBoolean(KEY_HAS_AGREE, true);
                PrivacyMainActivity.this.editor.commit();
                PrivacyMainActivity.this.onAgree();
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PrivacyMainActivity.this.onDisagree();
            }
        });
    }

    protected void showUserProtocolActivity() {
        startActivity(new Intent(this, UserProtocolActivity.class));
    }

    protected void showPrivacyPolicyActivity() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    /**
     * Does nothing here; subclasses put their post-consent navigation in this hook.
     */
    protected void onAgree() {
    }

    protected void onDisagree() {
        finish();
    }
}
