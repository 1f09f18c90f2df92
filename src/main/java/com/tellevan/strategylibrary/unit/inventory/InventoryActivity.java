/*
 * Hosts the inventory screen by placing an InventoryFragment in the inventory_container view and
 * passing it the launching intent's "parampass" string. The fragment is created only on a fresh
 * start, so a restored activity keeps the fragment that FragmentManager recreates. Music is
 * started again on every resume.
 */
package com.tellevan.strategylibrary.unit.inventory;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

public class InventoryActivity extends FragmentActivityLocalized {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolsForAndroid.onCreateMenuActivity(this);
        setContentView(R.layout.inventory_container);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.inventory_container);

        // Adds the fragment only on first creation. After a configuration change FragmentManager
        // restores the old fragment into the container, so adding another would stack a duplicate.
        if (savedInstanceState == null && fragment == null) {
            Bundle args = new Bundle();
            // Copies the launching intent's "parampass" extra into the fragment arguments; if the
            // extra is absent, the stored value is null.
            args.putString("parampass", getIntent().getStringExtra("parampass"));
            InventoryFragment frag = new InventoryFragment();
            frag.setArguments(args);
            fm.beginTransaction()
                    .add(R.id.inventory_container, frag)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including returns from other screens, not only after onCreate.
        MusicManager.start(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
