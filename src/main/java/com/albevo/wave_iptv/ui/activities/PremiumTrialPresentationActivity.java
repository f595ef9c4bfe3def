/*
 * Shows the free-trial slides in a ViewPager2 with three progress indicators and Next and Cancel
 * buttons. Page changes update currentPage, which in turn drives the indicator drawables and the
 * Next button's label. Two PremiumTrialObserver instances react to the ViewModel's trial and
 * purchase events, and click and key handling is handed to separate listener classes built from
 * this activity. Back finishes the activity directly.
 */
package com.albevo.wave_iptv.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import com.myapp.wave.R;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.viewmodels.PremiumTrialViewModel;

import app.ui.ParseTargets;
import androidx.lifecycle.ViewModelProvider;

import app.iptv.WatchdogRunnable;

import app.customgroups.PremiumTrialObserver;
import app.customgroups.PremiumTrialClickListener;
import app.customgroups.TrialPagerAdapter;

/** Activity con le slide della prova gratuita */
public class PremiumTrialPresentationActivity extends BaseActivity {
    public PremiumTrialViewModel viewModel;

    public ViewPager2 viewPager;
    public Button nextButton;
    public Button cancelButton;
    public static final int INITIAL_STEP = 0;

    public View indicator1;
    public View indicator2;
    public View indicator3;

    /**
     * Mirrors the pager's selected position, starting at 0; updateIndicators and updateNextButton
     * read it.
     */
    public int currentPage = INITIAL_STEP;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_trial_presentation);

        // Inizializza i componenti UI
        viewPager = findViewById(R.id.viewPager);
        nextButton = findViewById(R.id.btnNext);
        cancelButton = findViewById(R.id.btnCancel);
        indicator1 = findViewById(R.id.indicator1);
        indicator2 = findViewById(R.id.indicator2);
        indicator3 = findViewById(R.id.indicator3);

        // Inizializza il ViewModel
        viewModel = new ViewModelProvider(this).get(PremiumTrialViewModel.class);

        // Osserva gli eventi del ViewModel
        viewModel.trialEvent.observe(this, new PremiumTrialObserver(this, 0));
        viewModel.purchaseEvent.observe(this, new PremiumTrialObserver(this, 1));

        // Setup ViewPager2
        TrialPagerAdapter adapter = new TrialPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one created instead of rebuilding
        // them while swiping.
        viewPager.setOffscreenPageLimit(3);

        // Listener per il cambio pagina
        viewPager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // currentPage is updated before the two refresh calls because both of them
                        // read it.
                        currentPage = position;
                        updateIndicators();
                        updateNextButton();
                    }
                });

        // Listener per i pulsanti
        nextButton.setOnClickListener(new PremiumTrialClickListener(this, 0));
        cancelButton.setOnClickListener(new PremiumTrialClickListener(this, 1));

        viewPager.setOnKeyListener(
                new ParseTargets(this, 20));

        // Inizializza l'indicatore di progresso
        updateIndicators();
        updateNextButton();
    }

    /** Aggiorna il testo del pulsante in base alla pagina corrente */
    public final void updateNextButton() {
        // Position 2 counts as the last slide and shows the start label; every other position
        // shows the next label.
        if (currentPage == 2) {
            // Ultima pagina
            nextButton.setText(getString(R.string.trial_start_button));
        } else {
            nextButton.setText(getString(R.string.trial_next_button));
        }

        // Posting queues the WatchdogRunnable on the main thread, so it runs after the label
        // change has been applied.
        nextButton.post(
                new WatchdogRunnable(this, 4));
    }

    /** Aggiorna gli indicatori di progresso */
    public final void updateIndicators() {
        // Resetta tutti gli indicatori
        indicator1.setBackgroundResource(R.drawable.trial_progress_indicator_inactive);
        indicator2.setBackgroundResource(R.drawable.trial_progress_indicator_inactive);
        indicator3.setBackgroundResource(R.drawable.trial_progress_indicator_inactive);

        // Imposta l'indicatore attivo
        switch (currentPage) {
            case 0:
                indicator1.setBackgroundResource(R.drawable.trial_progress_indicator_active);
                break;
            case 1:
                indicator2.setBackgroundResource(R.drawable.trial_progress_indicator_active);
                break;
            case 2:
                indicator3.setBackgroundResource(R.drawable.trial_progress_indicator_active);
                break;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gestisci il tasto indietro
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
