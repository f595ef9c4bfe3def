/*
 * Builds a FrameLayout that holds one OK button, centred and sized to its content. Half a second
 * after the view is built, the button's post queue runs a ReadyAnimationTask. The task receives
 * this fragment, the button and the value 0.
 */
package com.albevo.wave_iptv.onboarding.slides;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

import onboarding.listeners.ReadyAnimationTask;

/**
 * The older closing slide: its button pulses once shown. The wizard no longer adds it.
 */
public class ReadySlideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        Button start = new Button(requireContext());
        start.setText(R.string.btn_ok);
        root.addView(start, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        start.postDelayed(new ReadyAnimationTask(this, start, 0), 500);
        return root;
    }
}
