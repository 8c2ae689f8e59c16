package com.garnofen.android.handbase;

import android.app.Activity;

/**
 * Placeholder so the build compiles; the real screen comes with its own issue.
 */
public class EditFormView extends Activity {
}
