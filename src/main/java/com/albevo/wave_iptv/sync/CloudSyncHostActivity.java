/*
 * Sets the cloud sync layout and, on first creation only, adds a CloudSyncFragment to its
 * container.
 */
package com.albevo.wave_iptv.sync;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;

/**
 * Host minimale per {@link CloudSyncFragment}.
 */
public class CloudSyncHostActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sync_host);
        // After a recreation the FragmentManager restores the fragment it already holds, so adding
        // another here would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.cloud_sync_container, new CloudSyncFragment(), null);
            ft.commit();
        }
    }
}
