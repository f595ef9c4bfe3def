/*
 * Builds the first onboarding slide: it inflates the welcome layout, fills its image and text
 * views from resources, and makes each of them non-focusable. The views then fade in one after
 * another on a fixed delay schedule. Once the view exists, onViewCreated resets the text views'
 * starting offsets and, after 1500 ms, posts an OnboardingTaskRunner built from this fragment.
 */
package com.albevo.wave_iptv.onboarding.slides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

import app.onboarding.OnboardingTaskRunner;

public class WelcomeSlideFragment extends Fragment {

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last argument is false because the fragment's container attaches the returned view
        // itself, so inflating with attachment here would add it twice.
        View view = inflater.inflate(R.layout.fragment_welcome_slide, container, false);

        ImageView logo = view.findViewById(R.id.welcome_logo);
        ImageView visual = view.findViewById(R.id.welcome_visual);
        TextView title = view.findViewById(R.id.welcome_title);
        TextView description = view.findViewById(R.id.welcome_description);
        TextView advantages = view.findViewById(R.id.welcome_advantages);
        // Title and description are used below without a null check, so the layout must define
        // both, while logo, visual, advantages and disclaimer may be missing and are skipped when
        // absent.
        TextView disclaimer = view.findViewById(R.id.welcome_disclaimer);

        // Set logo
        if (logo != null) {
            logo.setImageResource(R.drawable.logo_1024_wo_background);
            // Every filled view is made non-focusable in both key and touch mode, so focus never
            // lands on this static content.
            logo.setFocusable(false);
            logo.setFocusableInTouchMode(false);
        }
        // Set visual image
        if (visual != null) {
            visual.setImageResource(R.drawable.presa);
            visual.setFocusable(false);
            visual.setFocusableInTouchMode(false);
        }
        title.setText(R.string.onboarding_welcome_title);
        title.setFocusable(false);
        title.setFocusableInTouchMode(false);
        description.setText(R.string.onboarding_welcome_description);
        description.setFocusable(false);
        description.setFocusableInTouchMode(false);
        if (advantages != null) {
            advantages.setText(R.string.onboarding_welcome_advantages);
            advantages.setFocusable(false);
            advantages.setFocusableInTouchMode(false);
        }
        if (disclaimer != null) {
            disclaimer.setText(R.string.onboarding_welcome_disclaimer);
            disclaimer.setFocusable(false);
            disclaimer.setFocusableInTouchMode(false);
        }

        // Animation: fade in elements
        if (logo != null) {
            logo.setAlpha(0f);
            // Start delays set the order: logo 200–1000 ms, visual 400–1400, title 800–1400,
            // description 1000–1600, advantages 1200–1800, disclaimer 1400–2000.
            logo.animate().alpha(1f).setDuration(800).setStartDelay(200).start();
        }
        if (visual != null) {
            visual.setAlpha(0f);
            // The visual starts at 110% size and shrinks to 100% while it fades in.
            visual.setScaleX(1.1f);
            visual.setScaleY(1.1f);
            visual.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).setStartDelay(400).start();
        }
        
        title.setAlpha(0f);
        // Each text view starts 30 px below its resting place and slides up to 0 as it fades in.
        title.setTranslationY(30f);
        title.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(800).start();
        
        description.setAlpha(0f);
        description.setTranslationY(30f);
        description.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(1000).start();
        
        if (advantages != null) {
            advantages.setAlpha(0f);
            advantages.setTranslationY(30f);
            advantages.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(1200).start();
        }
        
        if (disclaimer != null) {
            disclaimer.setAlpha(0f);
            // The disclaimer uses a smaller 20 px offset than the other text views.
            disclaimer.setTranslationY(20f);
            disclaimer.animate().alpha(1f).translationY(0f).setDuration(600).setStartDelay(1400).start();
        }

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Posizioni iniziali dopo che la vista è stata creata
        TextView title = view.findViewById(R.id.welcome_title);
        TextView description = view.findViewById(R.id.welcome_description);
        TextView advantages = view.findViewById(R.id.welcome_advantages);
        TextView disclaimer = view.findViewById(R.id.welcome_disclaimer);
        
        if (title != null) {
            // These are the same starting offsets that onCreateView set: 30 for title, description
            // and advantages, 20 for the disclaimer.
            title.setTranslationY(30f);
        }
        
        if (description != null) {
            description.setTranslationY(30f);
        }
        
        if (advantages != null) {
            advantages.setTranslationY(30f);
        }
        
        if (disclaimer != null) {
            disclaimer.setTranslationY(20f);
        }
        
        // The task is posted on the root view, so it runs on the main thread after 1500 ms, while
        // the advantages and disclaimer fades are still running.
        view.postDelayed(new OnboardingTaskRunner(this, null, 26), 1500);
    }
}
