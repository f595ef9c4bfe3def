/*
 * Obtains the CloudUser and BillingHelper singletons with the application context when created,
 * keeping only the preferences in a field; onCleared does nothing.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.data.BillingHelper;
import app.data.CloudUser;

public class SubscriptionViewModel extends AndroidViewModel {
    public final CloudUser preferences;

    public SubscriptionViewModel(@NonNull Application application) {
        super(application);

        // User Preferences
        this.preferences = CloudUser.getInstance(application.getApplicationContext());
        // Called to create or fetch the singleton; the returned instance is not stored.
        BillingHelper.getInstance(
                application.getApplicationContext());
    }

    @Override
    protected final void onCleared() {
    }
}
