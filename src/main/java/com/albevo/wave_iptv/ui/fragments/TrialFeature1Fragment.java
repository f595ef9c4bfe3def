/*
 * Fills the shared trial-feature layout with the first feature's title, subtitle and four
 * descriptions from string resources. It logs whether setup succeeded.
 */
package com.albevo.wave_iptv.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

/**
 * Fragment pour la première fonctionnalité de la période d'essai
 */
public class TrialFeature1Fragment extends Fragment {
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The other trial-feature fragments inflate this same layout; only the string resources
        // differ.
        View view = inflater.inflate(R.layout.fragment_trial_feature, container, false);
        
        // Initialiser les vues avec validation
        TextView tvTitle = view.findViewById(R.id.featureTitle);
        TextView tvSubtitle = view.findViewById(R.id.featureSubtitle);
        TextView tvDescription1 = view.findViewById(R.id.featureDesc1);
        TextView tvDescription2 = view.findViewById(R.id.featureDesc2);
        TextView tvDescription3 = view.findViewById(R.id.featureDesc3);
        TextView tvDescription4 = view.findViewById(R.id.featureDesc4);
        
        // Vérifier que toutes les vues sont trouvées
        if (tvTitle == null || tvSubtitle == null || tvDescription1 == null || 
            tvDescription2 == null || tvDescription3 == null || tvDescription4 == null) {
            Log.e("TrialFeature1", "Erreur : une ou plusieurs vues sont null");
            return view;
        }
        
        // Configurer l'interface avec le texte traduit
        tvTitle.setText(getString(R.string.trial_feature1_title));
        tvSubtitle.setText(getString(R.string.trial_feature1_subtitle));
        tvDescription1.setText(getString(R.string.trial_feature1_desc1));
        tvDescription2.setText(getString(R.string.trial_feature1_desc2));
        tvDescription3.setText(getString(R.string.trial_feature1_desc3));
        tvDescription4.setText(getString(R.string.trial_feature1_desc4));
        
        // Rendre toutes les descriptions visibles
        tvDescription1.setVisibility(View.VISIBLE);
        tvDescription2.setVisibility(View.VISIBLE);
        tvDescription3.setVisibility(View.VISIBLE);
        tvDescription4.setVisibility(View.VISIBLE);
        
        Log.d("TrialFeature1", "Toutes les vues configurées avec succès");
        
        return view;
    }
}
