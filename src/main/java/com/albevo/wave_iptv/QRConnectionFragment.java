/*
 * Runs a QR-code pairing screen for loading a playlist. generateQrCode creates a random pairing
 * id, draws a QR code of a web address carrying that id onto an overlay image in the host
 * activity, and starts a Firebase Realtime Database listener on m3uLinks/<id>. When data appears
 * at that node, listening stops and, 1.5 s later, the received MAC address, Xtream credentials or
 * playlist URL is handed to the host activity. qrId, valueListener and timeoutRunnable are shared
 * state: stopListening detaches the listener and the ten-minute timeout, and onDestroy also
 * deletes the node. onCreateView must run before generateQrCode, because it sets m3uLinksRef.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.myapp.wave.R;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

import common.AnimationEndAction;
import app.ui.Marker2;

import app.onboarding.OnboardingAnalytics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.WriterException;

public class QRConnectionFragment extends Fragment {
    /**
     * Created in onAttach from the host context; generateQrCode checks it for null because it may
     * run before attachment.
     */
    public OnboardingAnalytics sessionHelper;
    
    public CardView qrCodeCard;
    /**
     * Belongs to the host activity's layout, not to this fragment's view; it stays null if the
     * activity lacks the view or was absent during onCreateView.
     */
    public ImageView overlayImage;
    public TextView statusText;
    public TextView instructionsText;
    public Button generateButton;
    public Button refreshButton;
    
    /**
     * Points at the m3uLinks node; each pairing id is a child key under it.
     */
    public DatabaseReference m3uLinksRef;
    /**
     * Current pairing id, null until the first generateQrCode. stopListening finds the listened
     * node through it, so it may only be replaced after the old listener is removed.
     */
    public String qrId;
    public ValueEventListener valueListener;
    
    /**
     * Bound to the main looper, so the delayed load and the timeout both run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable timeoutRunnable;
    
    /**
     * Stays null when the host does not implement Marker2, and is cleared again in onDetach.
     */
    public Marker2 callback;
    
    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Marker2) {
            callback = (Marker2) context;
        }
        sessionHelper = new OnboardingAnalytics(context);
    }
    
    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_qr_integrated, container, false);
        
        CardView explanationCard = view.findViewById(R.id.qr_explanation_card);
        qrCodeCard = view.findViewById(R.id.qr_code_card);
        CardView instructionsCard = view.findViewById(R.id.instructions_card);
        ImageView qrCodeImage = view.findViewById(R.id.qr_code_image);

        
        statusText = view.findViewById(R.id.qr_status_text);
        instructionsText = view.findViewById(R.id.instructions_text);
        generateButton = view.findViewById(R.id.btn_generate_qr);
        refreshButton = view.findViewById(R.id.btn_refresh_qr);
        
        // Masquer les boutons
        if (generateButton != null) generateButton.setVisibility(View.GONE);
        if (refreshButton != null) refreshButton.setVisibility(View.GONE);
        
        // Récupérer l'overlay QR Code de l'activité
        if (getActivity() != null) {
            // Looked up in the activity's layout rather than in the inflated view.
            overlayImage = getActivity().findViewById(R.id.ivQRCodeOverlay);
        }
        
        // Définir l'explication de la fonction QR Code
        TextView explanationTitle = view.findViewById(R.id.explanation_title);
        TextView explanationText = view.findViewById(R.id.explanation_text);

        
        explanationTitle.setText(R.string.qr_explanation_title);
        explanationText.setText(R.string.qr_explanation_text);

        
        instructionsText.setText(R.string.qr_instructions_text);
        statusText.setText(R.string.qr_status_waiting);
        
        // Masquer la carte QR
        qrCodeCard.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE); // Masquer le bouton
        
        // Initialiser Firebase
        FirebaseDatabase database = FirebaseDatabase.getInstance("https://link-store.example/");
        m3uLinksRef = database.getReference().child("m3uLinks");

        return view;
    }
    
    @Override
    public final void onDetach() {
        super.onDetach();
        // The delayed load in startListening checks callback at run time, so clearing it here
        // stops that load from reaching a detached activity.
        callback = null;
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Detaches the listener before the node is deleted, so the deletion does not reach this
        // screen as a change.
        stopListening();
        removeQrFromDatabase();
    }
    
    public final void removeQrFromDatabase() {
        if (qrId != null) {
            // The outcome of the delete is ignored. qrId is not reset, so a later call would try
            // to delete the same node again.
            m3uLinksRef.child(qrId).removeValue()
                    .addOnSuccessListener(x -> {})
                    .addOnFailureListener(e -> {});
        }
        
        stopListening();
    }
    
    public final void generateQrCode() {
        if (sessionHelper != null) {
            sessionHelper.logConnectionMethodSelected("qr");
        }
        
        if (statusText != null) {
            statusText.setText(R.string.qr_status_generating);
        }
        
        stopListening();
        
        // The id is "qr_", the current time in milliseconds, "_", and a random non-negative
        // 128-bit integer written in decimal (at most 39 digits). This same string is the QR
        // payload's parameter and the database key that is listened on.
        qrId = "qr_" + System.currentTimeMillis() + "_" + new BigInteger(128, new SecureRandom()).toString();
        String qrContent = "https://pairing-site.example/?id=" + qrId;
        
        try {
            // Encodes with no hints at a requested size of 512 by 512; the loop below reads the
            // matrix's own width and height.
            BitMatrix bitMatrix = new QRCodeWriter().encode(qrContent, BarcodeFormat.QR_CODE, 512, 512, null);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, so every pixel is opaque. Each module is set one pixel
            // at a time, which is 262,144 setPixel calls for 512 by 512.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            
            // Animation de flip entre l'icône app et le QR code
            if (overlayImage != null && getActivity() != null) {
                ImageView appIcon = getActivity().findViewById(R.id.ivAppLogo);
                overlayImage.setImageBitmap(bmp);
                overlayImage.setVisibility(View.VISIBLE);
                // The overlay starts transparent. When the icon is found, nothing in this method
                // makes it opaque again, so its reveal depends on the end action passed to the
                // icon's animation.
                overlayImage.setAlpha(0f);

                if (appIcon != null) {
                    // Scaling the camera distance by density keeps the Y-axis perspective the same
                    // on every screen; at density 2 the distance is 16000.
                    float scale = appIcon.getResources().getDisplayMetrics().density * 8000;
                    appIcon.setCameraDistance(scale);
                    overlayImage.setCameraDistance(scale);
                    // Turns the icon edge-on (90°) over 300 ms; the end action then receives both
                    // views.
                    appIcon.animate()
                        .rotationY(90f)
                        .setDuration(300)
                        .withLayer()
                        .withEndAction(new AnimationEndAction(appIcon, overlayImage, 0))
                        .start();
                } else {
                    // Fallback si l'icône n'est pas trouvée
                    float scale = overlayImage.getResources().getDisplayMetrics().density * 8000;
                    overlayImage.setCameraDistance(scale);
                    // Without the icon, the overlay becomes opaque at once and swings from -180°
                    // to 0° over 600 ms.
                    overlayImage.setRotationY(-180f);
                    overlayImage.setAlpha(1f);
                    overlayImage.animate()
                        .rotationY(0f)
                        .setDuration(600)
                        .withLayer()
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
                }
            }
            
            // Désactiver le bouton Load
            if (getActivity() != null) {
                Button loadButton = getActivity().findViewById(R.id.btnLoad);
                if (loadButton != null) {
                    // Load is disabled while a QR code is pending. In this method only the
                    // WriterException branch enables it again.
                    loadButton.setEnabled(false);
                    loadButton.setAlpha(0.5f);
                }
            }
            
            // Sélectionner le premier onglet
            if (getActivity() != null) {
                com.google.android.material.tabs.TabLayout tabLayout = getActivity().findViewById(R.id.tabLayout);
                if (tabLayout != null) {
                    TabLayout.Tab firstTab = tabLayout.getTabAt(0);
                    if (firstTab != null) {
                        firstTab.select();
                        // Forcer le focus sur l'onglet
                        android.view.ViewGroup tabStrip = (android.view.ViewGroup) tabLayout.getChildAt(0);
                            if (tabStrip != null && tabStrip.getChildCount() > 0) {
                                tabStrip.getChildAt(0).requestFocus();
                            }
                    }
                }
            }
            
            if (statusText != null) {
                statusText.setText(R.string.qr_status_ready);
            }
            
            // Called only after the bitmap is built, so a failed encode never leaves a listener
            // running.
            startListening();
            
            if (sessionHelper != null) {
                sessionHelper.logQrCodeGenerated(true);
            }
            
            Log.d("QRConnectionFragment", "QR Code generated successfully with ID: " + qrId);
            
        } catch (WriterException e) {
            // Reached only if encoding fails. The screen then shows the error and gives Load back.
            Log.e("QRConnectionFragment", "Error generating QR Code", e);
            if (statusText != null) {
                statusText.setText(R.string.qr_status_error);
            }
            
            // Réactiver le bouton Load en cas d'erreur
            if (getActivity() != null) {
                Button loadButton = getActivity().findViewById(R.id.btnLoad);
                if (loadButton != null) {
                    loadButton.setEnabled(true);
                    loadButton.setAlpha(1f);
                }
            }
            
            if (callback != null) {
                ((M3ULoadingActivity) callback).showError("QR Code generation failed");
            }
        }
    }
    
    /**
     * Requires qrId and m3uLinksRef to be set. Any earlier listener and timeout are replaced.
     */
    public final void startListening() {
        if (valueListener != null) {
            stopListening();
        }
        
        // A Firebase value listener fires once with the node's current value when attached, then
        // on each change. A node that does not exist yet is ignored.
        valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Map<String, Object> data;
                // The first snapshot that exists and holds a value stops listening, so the load
                // below is scheduled at most once per id.
                if (qrId != null && snapshot.exists() && (data = (Map<String, Object>) snapshot.getValue()) != null) {
                    stopListening();
                    
                    // Délai avant le chargement
                    handler.postDelayed(() -> {
                        if (callback != null) {
                            String username = (String) data.get("username");
                            String maxConnections = (String) data.get("maxConnections");
                            String url = (String) data.get("url");
                            String mac = (String) data.get("macAddress");
                            
                            // Precedence: a non-empty MAC wins, provided the fragment is attached.
                            // Otherwise all three Xtream fields must be non-empty. Otherwise the
                            // URL is loaded as M3U. Example: {username:"a", url:"u"} without
                            // maxConnections goes to loadM3UFromUrl("u"), and no url at all passes
                            // "".
                            if (mac != null && !mac.isEmpty() && getActivity() != null) {
                                ((M3ULoadingActivity) callback).startMacAuthentication(mac);
                            } else if (username != null && !username.isEmpty() && url != null && !url.isEmpty() 
                                    && maxConnections != null && !maxConnections.isEmpty()) {
                                ((M3ULoadingActivity) callback).loadXtreamFromQrCode(username, maxConnections, url);
                            } else {
                                ((M3ULoadingActivity) callback).loadM3UFromUrl(url != null ? url : "");
                            }
                        }
                    }, 1500);
                }
            }
            
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("QRConnectionFragment", "Firebase listener cancelled: " + error.getMessage());
            }
        };
        
        // Listens on m3uLinks/<qrId>, the key encoded in the QR code.
        m3uLinksRef.child(qrId).addValueEventListener(valueListener);

        // The timeout only stops listening; it neither deletes the node nor updates the status
        // text.
        timeoutRunnable = () -> 
                stopListening();

        // 600000 ms is ten minutes.
        handler.postDelayed(timeoutRunnable, 600000);
    }
    
    public final void stopListening() {
        // Needs both fields to reach the node the listener was added to. The listener is then
        // cleared so a second call does nothing.
        if (valueListener != null && qrId != null) {
            m3uLinksRef.child(qrId).removeEventListener(valueListener);
            valueListener = null;
        }
        
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }
    
    /**
     * Anime le flip d'une vue vers une autre
     */
    public static void flipToView(ImageView fromView, ImageView toView) {
        float scale = fromView.getResources().getDisplayMetrics().density * 8000;
        fromView.setCameraDistance(scale);
        toView.setCameraDistance(scale);
        
        // Préparer la vue cible
        toView.setVisibility(View.VISIBLE);
        toView.setAlpha(1f);
        toView.setRotationY(-90f);
        
        // Animer la rotation de la vue source vers 90°
        fromView.animate()
            .rotationY(90f)
            .setDuration(300)
            .withLayer()
            .withEndAction(new AnimationEndAction(fromView, toView, 1))
            .start();
    }
}
