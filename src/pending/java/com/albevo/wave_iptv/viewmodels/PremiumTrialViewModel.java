package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.e0_2;

import app.data.CloudUser;

public class PremiumTrialViewModel extends AndroidViewModel {

    public final CloudUser preferences;

    public final e0_2 trialState = new e0_2();
    /**
     * Same object as trialState, so a value set through either is seen through both. purchaseEvent
     * and purchaseState are paired the same way.
     */
    public final e0_2 trialEvent = trialState;

    public final e0_2 purchaseState = new e0_2();
    public final e0_2 purchaseEvent = purchaseState;

    public final e0_2 restoreState = new e0_2();

    public PremiumTrialViewModel(@NonNull Application application) {
        super(application);
        this.preferences = CloudUser.getInstance(application.getApplicationContext());
        // Both start as false.
        trialState.k(false);
        restoreState.k(false);
    }

    @Override
    public final void b() {
    }
}
