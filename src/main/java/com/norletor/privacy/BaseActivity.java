package com.norletor.privacy;

import android.app.Activity;

/**
 * Common superclass of the app's screens after the agreement screen.
 */
public class BaseActivity extends Activity {
}
