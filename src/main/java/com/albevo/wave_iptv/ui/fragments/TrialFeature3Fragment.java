/*
 * Shows the third trial feature by filling the shared trial-feature layout with the trial_feature3
 * title, subtitle and four description strings.
 */
package com.albevo.wave_iptv.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

/**
 * Fragment pour la troisième fonctionnalité de la période d'essai
 */
public class TrialFeature3Fragment extends Fragment {
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view. Passing
        // the container still lets its layout params apply.
        View view = inflater.inflate(R.layout.fragment_trial_feature, container, false);
        
        // Initialiser les vues
        TextView tvTitle = view.findViewById(R.id.featureTitle);
        TextView tvSubtitle = view.findViewById(R.id.featureSubtitle);
        TextView tvDescription1 = view.findViewById(R.id.featureDesc1);
        TextView tvDescription2 = view.findViewById(R.id.featureDesc2);
        TextView tvDescription3 = view.findViewById(R.id.featureDesc3);
        TextView tvDescription4 = view.findViewById(R.id.featureDesc4);
        
        // Vérifier que toutes les vues sont trouvées
        if (tvTitle == null || tvSubtitle == null || tvDescription1 == null || 
            tvDescription2 == null || tvDescription3 == null || tvDescription4 == null) {
            return view;
        }
        
        // Configurer l'interface avec le texte traduit
        tvTitle.setText(getString(R.string.trial_feature3_title));
        tvSubtitle.setText(getString(R.string.trial_feature3_subtitle));
        tvDescription1.setText(getString(R.string.trial_feature3_desc1));
        tvDescription2.setText(getString(R.string.trial_feature3_desc2));
        tvDescription3.setText(getString(R.string.trial_feature3_desc3));
        tvDescription4.setText(getString(R.string.trial_feature3_desc4));
        
        // Rendre toutes les descriptions visibles
        tvDescription1.setVisibility(View.VISIBLE);
        tvDescription2.setVisibility(View.VISIBLE);
        tvDescription3.setVisibility(View.VISIBLE);
        tvDescription4.setVisibility(View.VISIBLE);
        
        return view;
    }
}
