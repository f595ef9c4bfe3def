/*
 * Exposes trial, purchase and restore state as LiveData and obtains the CloudUser preferences
 * singleton. trialEvent and purchaseEvent are the same objects as trialState and purchaseState, so
 * observers of either name get the same updates.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.data.CloudUser;

public class PremiumTrialViewModel extends AndroidViewModel {

    public final CloudUser preferences;

    public final MutableLiveData trialState = new MutableLiveData();
    public final MutableLiveData trialEvent = trialState;

    public final MutableLiveData purchaseState = new MutableLiveData();
    public final MutableLiveData purchaseEvent = purchaseState;

    public final MutableLiveData restoreState = new MutableLiveData();

    public PremiumTrialViewModel(@NonNull Application application) {
        super(application);
        this.preferences = CloudUser.getInstance(application.getApplicationContext());
        // postValue delivers on the main thread later, so getValue does not return these false
        // values right after construction.
        trialState.postValue(false);
        restoreState.postValue(false);
    }

    @Override
    protected final void onCleared() {
    }
}
