/*
 * Activity base that passes every Context and Configuration it receives through
 * Tools.constrainConfigurationLocale before the framework uses it. It also applies
 * FragmentActivityLocalized.hideSystemBars on creation and again each time the window regains
 * focus.
 */
package com.tellevan.strategylibrary.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class ActivityLocalized extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ToolsForAndroid.onCreateMenuActivity(ActivityLocalized.this);

        FragmentActivityLocalized.hideSystemBars(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again only when focus is gained; losing focus leaves the window as
        // it is.
        if (hasFocus) {
            FragmentActivityLocalized.hideSystemBars(this);
        }
    }

    /**
     * The base context is wrapped before any resources load from it, so the activity's resources
     * use the constrained configuration from the start.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Tools.constrainConfigurationLocale(base));
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return super.createConfigurationContext(Tools.constrainConfigurationLocale(overrideConfiguration));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(Tools.constrainConfigurationLocale(newConfig));
    }

}
