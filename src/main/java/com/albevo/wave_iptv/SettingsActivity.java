/*
 * Runs a settings screen with a navigation drawer whose items swap fragments into
 * settings_container, tracking the shown section by a string tag that is saved with the instance
 * state and mapped back to a checked menu item and toolbar title when the activity is recreated.
 * onCreate builds the toolbar, drawer and section headers, binds UpdateService, observes session
 * and premium LiveData, and obtains an UpdateViewModel. Drawer selections go through
 * onNavigationItemSelected to showSection, with the premium sections first passing a paywall
 * callback that either opens them or falls back to reloadCurrentFragment. syncUpdateState merges
 * update progress from the bound service, the view model or the "IPTVPrefs" preferences, hands it
 * to the general and settings fragments and writes it back. Holding the back key opens an exit
 * dialog.
 */
package com.albevo.wave_iptv;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.d_2;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.o_2;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBarDrawerToggle;

import db.UpdateRepository.UpdateStatus;

import com.google.android.material.navigation.NavigationView;
import com.myapp.wave.R;
import com.albevo.wave_iptv.update.viewmodel.UpdateViewModel;

import db.ServiceConnectionHandler;

import app.ui.ItemFocusAction;
import app.ui.ActiveValueObserver;
import app.ui.ParseTargets;
import app.ui.SettingsRunnable;
import app.ui.AuthCancelClickListener;
import app.ui.UiTaskRunnable;
import app.ui.SettingsObserver;
import app.ui.ActionClickListener3;

import app.data.SessionManager2;
import app.data.CloudUser;

import api.XtreamClient;

public class SettingsActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Replaced by a new instance each time the app version item is selected.
     */
    public AppVersionFragment appVersionFragment;
    /**
     * Replaced by a new instance each time the remote mapping item is selected, before the paywall
     * decides whether it is shown.
     */
    public RemoteControlMappingFragment remoteMappingFragment;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * syncUpdateState reads isUpdating, lastStatus and lastProgress from it; while it is null the
     * view model and then the preferences are used instead.
     */
    public UpdateService updateService;
    /**
     * onDestroy calls unbindService only while this is true and then clears it.
     */
    public boolean serviceBound = false;
    /**
     * One of the section tags such as "general" or "settings"; onSaveInstanceState stores it under
     * "currentFragmentTag", and onCreate maps it back to a menu item and title.
     */
    public String currentFragmentTag;
    public FragmentManager fragmentManager;
    /**
     * Playlist info that updateGeneralFragment pushes into the general fragment; null makes that
     * fragment show a loading or empty state.
     */
    public XtreamClient filter;
    /**
     * Created fresh on every onCreate, so after recreation it is not attached; getGeneralFragment
     * then swaps in the restored fragment found under the tag "general".
     */
    public PlaylistGeneralFragment generalFragment;
    /**
     * Like generalFragment, replaced in syncUpdateState by the attached fragment tagged "settings"
     * when this instance is not added.
     */
    public PlaylistSettingsFragment settingsFragment;
    /**
     * Singleton whose premiumStatus and statusMessage LiveData onCreate observes; stays null if
     * getInstance fails.
     */
    public CloudUser premiumViewModel;
    public UpdateViewModel updateViewModel;
    public TextView toolbarTitle;
    public static final int DEFAULT_VALUE
             = 0;

    /**
     * The same instance must reach both bindService and unbindService, since Android identifies a
     * binding by its connection object.
     */
    public final ServiceConnectionHandler serviceConnection =
            new ServiceConnectionHandler(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        // Main-thread queries are allowed on this builder, so Room does not throw when DAO calls
        // run on the UI thread.
        RoomDatabase.Builder<AppDatabase> postRunnable = Room.databaseBuilder(getApplicationContext(), AppDatabase.class, "iptv_database");
        postRunnable.allowMainThreadQueries();
        AppDatabase db = (AppDatabase) postRunnable.build();

        // 1. Récupération des Vues
        navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        drawerLayout = findViewById(R.id.drawer_layout);

        // 2. Configuration de la Toolbar par défaut (AppCompat)
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The built-in title is hidden because the toolbarTitle TextView shows the section
            // name instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        navigationView.setNavigationItemSelectedListener(this);

        // Déplacer le titre des section_separator dans leur vue d'action
        NavigationView nav = navigationView;
        if (nav != null) {
            Menu menu = nav.getMenu();
            // Each separator item gets its title moved into the section_title TextView of its
            // action view, keeps it as content description for accessibility, and then loses title
            // and icon so the menu row does not draw them a second time.
            int[] headerItems = {
                    R.id.menu_separator_general,
                    R.id.menu_separator_management,
                    R.id.menu_separator_support
            };
            for (int id : headerItems) {
                MenuItem item = menu.findItem(id);
                if (item != null) {
                    CharSequence title = item.getTitle();
                    android.view.View actionView = item.getActionView();
                    if (actionView != null) {
                        android.widget.TextView tv = actionView.findViewById(R.id.section_title);
                        if (tv != null) {
                            tv.setText(title);
                        }
                    }
                    if (!TextUtils.isEmpty(title)) {
                        item.setContentDescription(title);
                    }
                    // Retire tout titre/icône restant
                    item.setTitle(null);
                    item.setIcon(null);
                }
            }
        }

        // Masquer l'option Cloud Sync du menu des paramètres
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            if (menu != null) {
                MenuItem cloudSyncItem = menu.findItem(R.id.nav_cloud_sync);
                if (cloudSyncItem != null) {
                    // Only hidden, not removed; a restored "cloud_sync" tag is redirected to the
                    // general section further down.
                    cloudSyncItem.setVisible(false);
                }
            }
        }

        //Listenner Drawer
        if (drawerLayout != null) {
            // The toggle links the toolbar's navigation icon to opening and closing the drawer.
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(actionBarDrawerToggle);

            // The same drawer check sets the indicator position and chooses between the close and
            // open descriptions, so the icon and its description always agree.
            actionBarDrawerToggle.syncState();
        } else {
            getSupportActionBar();
        }

        // Initialiser le FragmentManager
        fragmentManager = getSupportFragmentManager();

        // Made on every creation, but only added to the container on first creation; on restore
        // the fragment manager brings back the previous fragments itself.
        generalFragment = new PlaylistGeneralFragment();
        settingsFragment = new PlaylistSettingsFragment();

        if (savedInstanceState == null) {
            // Première création : afficher direct le fragment Général
            String target = getString(R.string.text_playlist_informations);
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            // The tag "general" is what getGeneralFragment looks up once this field no longer
            // points at the attached fragment.
            transaction.add(R.id.settings_container, generalFragment, "general");
            transaction.commit();
            navigationView.setCheckedItem(R.id.nav_playlist_general);
            toolbarTitle.setText(target);
            currentFragmentTag = "general";
        } else {
            // Restauration : on garde le fragment courant + la bonne sélection de menu
            currentFragmentTag = savedInstanceState.getString("currentFragmentTag", "general");

            // Defaults for any tag matched by no branch: for example a tag "foo" leaves
            // nav_playlist_general checked with the text_parametres_general title, while "general"
            // itself switches the title to text_playlist_informations.
            int menuTarget = R.id.nav_playlist_general;
            String titleTarget = getString(R.string.text_parametres_general);

            // The cloud sync item is hidden above, so a saved tag for it would have no visible
            // menu entry to check.
            if ("cloud_sync".equals(currentFragmentTag)) {
                // Onglet masqué : revenir à l'onglet général
                currentFragmentTag = "general";
            }

            if ("general".equals(currentFragmentTag)) {
                titleTarget = getString(R.string.text_playlist_informations);
            } else if ("settings".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_playlist_settings;
                titleTarget = getString(R.string.text_playlist_configuration);
            } else if ("connection_test".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_connection_test;
                titleTarget = getString(R.string.menu_test_de_connexion);
            } else if ("group_management".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_group_management;
                titleTarget = getString(R.string.menu_gestion_des_groupes);
            } else if ("group_visibility".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_group_visibility;
                titleTarget = getString(R.string.menu_visibilite_des_groupes);
            } else if ("channel_visibility_management".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_channel_visibility_management;
                titleTarget = getString(R.string.menu_gestion_des_chaines);
            } else if ("preferences".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_preferences;
                titleTarget = getString(R.string.menu_preferences);
            } else if ("remote_mapping".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_remote_mapping;
                titleTarget = getString(R.string.menu_remote_mapping);
            } else if ("version".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_version;
                titleTarget = getString(R.string.menu_info_aide);
            } else if ("privacy".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_privacy;
                titleTarget = getString(R.string.menu_politique_de_confidentialite);
            } else if ("app_version".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_app_version;
                titleTarget = getString(R.string.menu_app_version);
            } else if ("terms".equals(currentFragmentTag)) {
                menuTarget = R.id.nav_terms;
                titleTarget = getString(R.string.menu_conditions_dutilisation);
            }

            navigationView.setCheckedItem(menuTarget);
            toolbarTitle.setText(titleTarget);
            // Passes the resolved item id on; no fragment transaction happens here because the
            // restored fragment is already back in the container.
            selectMenuItem(menuTarget);
        }

        // 3. Observer la session
        SessionManager2.getInstance(this).sessionExpired.observe(this, new SettingsObserver(this, 0));

        // 4. Bind Service Update
        Intent serviceIntent = new Intent(this, UpdateService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        FrameLayout frame = findViewById(R.id.settings_container);

        if (navigationView != null) {

            // 2. Écouter les touches directement sur le menu
            navigationView.setOnKeyListener(new ParseTargets(this, 16));
            // 3. Écouter le focus sur le menu
            navigationView.setOnFocusChangeListener(new ItemFocusAction(this, 12));
        }

        // Any exception here is swallowed; if getInstance succeeded before the failure,
        // premiumViewModel stays set and the delayed runnable below is still posted.
        try {
            premiumViewModel = CloudUser.getInstance(this);
            if (premiumViewModel != null) {
                ((LiveData) premiumViewModel.premiumStatus)
                        .observe(this, new SettingsObserver(this, 1));
                Boolean premium = (Boolean) ((LiveData) premiumViewModel.premiumStatus).getValue();
                // Badges are added to all five premium items whatever the current premium value
                // is.
                updatePremiumBadges();
                ((LiveData) premiumViewModel.statusMessage)
                        .observe(this, new ActiveValueObserver(1));
            }
        } catch (Exception ignored) {
        }
        if (premiumViewModel != null) {
            // Runs 500 ms later on the main looper, and only when a premium view model was
            // obtained.
            new Handler(Looper.getMainLooper()).postDelayed(new SettingsRunnable(this, 2), 500);
        }
        // Initialiser le UpdateViewModel pour observer l'état de mise à jour
        try {
            ViewModelStoreOwner owner = (ViewModelStoreOwner) this;
            ViewModelProvider factory = new ViewModelProvider(owner);
            // The provider is scoped to this activity, so the same view model survives
            // configuration changes; on failure the field is null and syncUpdateState skips it.
            updateViewModel = (UpdateViewModel) factory.get(UpdateViewModel.class);
            android.util.Log.d("SettingsActivity", "UpdateViewModel initialisé avec succès");
        } catch (Exception e) {
            android.util.Log.w("SettingsActivity", "UpdateViewModel non disponible: " + e.getMessage());
            updateViewModel = null;
        }
        // Posted to the navigation view's queue so it runs after work already waiting there.
        navigationView.post(new SettingsRunnable(this, 3));
    }

    /**
     * Depth-first, parent-before-children search for the first focusable view that is itself
     * VISIBLE, returning null when none is found. The settings_container frame is never returned,
     * but its children are still searched; visibility is only checked on the candidate, so a
     * focusable visible child of a hidden group can still be returned.
     */
    public static View findFocusableView(View root) {
        if (root == null) return null;
        if (root.isFocusable() && root.getVisibility() == View.VISIBLE) 
        {
            if (root instanceof FrameLayout && root.getId() == R.id.settings_container) 
            {
                // Ne pas choisir le conteneur racine
            } 
            else 
            {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = findFocusableView(vg.getChildAt(i));
                if (child != null) return child;
            }
        }
        return null;
    }

    /**
     * Returns the id of the first item that is visible, enabled and checkable, trying a submenu's
     * items before the item that owns it; -1 when the view, the menu or any match is absent.
     * Submenu items are tested without checking whether their parent item is visible.
     */
    public final int findFirstCheckableItemId() {
        NavigationView nav = navigationView;
        if (nav == null) return -1;
        Menu menu = nav.getMenu();
        if (menu == null) return -1;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            if (mi == null) continue;
            if (mi.hasSubMenu()) {
                Menu sub = mi.getSubMenu();
                if (sub != null) {
                    for (int j = 0; j < sub.size(); j++) {
                        MenuItem smi = sub.getItem(j);
                        if (smi != null && smi.isVisible() && smi.isEnabled() && smi.isCheckable()) {
                            return smi.getItemId();
                        }
                    }
                }
            }
            if (mi.isVisible() && mi.isEnabled() && mi.isCheckable()) {
                return mi.getItemId();
            }
        }
        return -1;
    }

    /**
     * An id of -1 resolves to the first checkable item; if that is also -1 nothing is posted.
     */
    public final void selectMenuItem(int menuItemId) {
        NavigationView nav = navigationView;
        if (nav == null) return;

        int targetId = menuItemId;
        if (targetId == -1) {
            targetId = findFirstCheckableItemId();
        }
        if (targetId == -1) return;

        // A one-element array, so the posted object gets a mutable int that starts at 0.
        final int[] attempts = {0};
        final int finalTargetId = targetId;
        Runnable tryCheck = new d_2(this, attempts, finalTargetId, 1);
        // Posted rather than run directly, so it runs after work already queued on the navigation
        // view.
        nav.post(tryCheck);
    }

    // -----------------------------------------------------------------------------
    // GESTION DU CYCLE DE VIE (Services)
    // -----------------------------------------------------------------------------

    @Override
    public final void onResume() {
        super.onResume();
        View nav = navigationView;
        if (nav != null) {
            nav.post(new SettingsRunnable(this, 1));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flag check and reset.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the checked item and toolbar title.
        outState.putString("currentFragmentTag", currentFragmentTag);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // 1. Gestion de la sortie (Bouton RETOUR maintenu)
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 1) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
            TextView exitTitle = dialogView.findViewById(R.id.tvExitTitle);
            TextView exitMessage = dialogView.findViewById(R.id.tvExitMessage);
            Button cancelButton = dialogView.findViewById(R.id.btnCancel);
            Button confirmButton = dialogView.findViewById(R.id.btnConfirm);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setView(dialogView);
            // Cancelable, so back or a tap outside dismisses the dialog without confirming.
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new AuthCancelClickListener(dialog, 7));
            }
            if (confirmButton != null) {
                confirmButton.setOnClickListener(new ActionClickListener3(this, dialog, 8));
            }
            dialog.show();
            if (confirmButton != null) {
                // Focus is requested after show, once the button sits in the dialog's window, so a
                // D-pad user starts on confirm.
                confirmButton.requestFocus();
            }
            // Returning true consumes the event, so super never sees this repeat.
            return true;
        }

        // 2. Transmission du reste au système de navigation normal
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks the checked item or, when none is checked, the first checkable item, and passes it to
     * selectMenuItem; the paywall denial path calls this to fall back to the current section.
     */
    public final void reloadCurrentFragment() {
        NavigationView nav = navigationView;
        if (nav == null) {
            return;
        }
        int targetId = -1;
        final MenuItem checked = nav.getCheckedItem();
        if (checked != null) {
            targetId = checked.getItemId();
        } else {
            targetId = findFirstCheckableItemId();
        }

        if (targetId != -1) {
            selectMenuItem(targetId);
        }
    }

    /**
     * Returns the field when attached; otherwise finds the fragment tagged "general", caches it in
     * the field and returns it. Null when neither exists or anything throws, so callers must
     * check.
     */
    public final PlaylistGeneralFragment getGeneralFragment() {
        try {
            Fragment fragment = generalFragment;
            if (fragment != null && fragment.isAdded()) {
                return generalFragment;
            }
            if (getSupportFragmentManager() != null) {
                Fragment fragmentByTag = getSupportFragmentManager()
                        .findFragmentByTag("general");
                if (fragmentByTag instanceof PlaylistGeneralFragment) {
                    generalFragment = (PlaylistGeneralFragment) fragmentByTag;
                    return generalFragment;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * generalInfo is assigned even when the fragment is not added, so it can use the value later;
     * views change only while added. With info null, true shows loading and false shows the empty
     * state.
     */
    public final void updateGeneralFragment(boolean writeLoading) {
        PlaylistGeneralFragment fragment = getGeneralFragment();
        if (fragment != null) {
            XtreamClient info = filter;
            fragment.generalInfo = info;
            if (fragment.isAdded()) {
                if (info != null) {
                    fragment.showGeneralInfo(info);
                } else {
                    if (writeLoading) {
                        fragment.showLoading();
                    } else {
                        fragment.showEmpty();
                    }
                }
            }
        }
    }

    /**
     * Takes progress from the bound service if any, else from the view model's current state; if
     * neither reports an update, the preferences decide. An idle service leaves status empty and
     * progress 0 until preferences fill them. All exceptions are swallowed.
     */
    public final void syncUpdateState() {
        try {
            boolean isUpdating = false;
            String lastStatus = "";
            int lastProgress = 0;
            if (updateService != null) {
                isUpdating = updateService.isUpdating;
                if (isUpdating) {
                    lastStatus = updateService.lastStatus;
                    lastProgress = updateService.lastProgress;
                }
            } else {
                if (updateViewModel != null && updateViewModel.getStateFlow()
                        .getValue() != null) {
                    UpdateStatus status = (UpdateStatus) updateViewModel.getStateFlow()
                            .getValue();
                    isUpdating = status.isUpdating();
                    lastStatus = status.getStatus();
                    lastProgress = status.getProgress();
                }
            }
            if (!isUpdating) {
                SharedPreferences prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE);
                isUpdating = prefs.getBoolean("is_updating", false);
                if (isUpdating) {
                    // Missing keys fall back to the default "update in progress" string and
                    // progress 0.
                    lastStatus = prefs.getString("last_update_status", getString(R
                            .string.text_mise_a_jour_en_cours));
                    lastProgress = prefs.getInt("last_update_progress", 0);
                }
            }
            Fragment fragment = getGeneralFragment();
            if (fragment != null && fragment.isAdded()) {
                final Fragment finalFragment = fragment;
                final String finalStatus = lastStatus;
                final int finalProgress = lastProgress;
                // runOnUiThread runs the task at once when already on the main thread and posts it
                // otherwise.
                runOnUiThread(new o_2(finalFragment,
                        finalStatus,
                        finalProgress,
                        14));
            }
            PlaylistSettingsFragment settingsFrag;
            try {
                settingsFrag = settingsFragment;
                // Same fallback as getGeneralFragment, here under the tag "settings", caching the
                // found fragment in the field.
                if ((settingsFrag == null || !settingsFrag.isAdded())
                        && getSupportFragmentManager() != null) {
                    Fragment sf = getSupportFragmentManager().findFragmentByTag("settings");
                    settingsFrag = sf instanceof PlaylistSettingsFragment ? (PlaylistSettingsFragment) sf : null;
                    if (settingsFrag != null) {
                        settingsFragment = settingsFrag;
                    }
                }
            } catch (Exception e) {
                settingsFrag = null;
            }
            final PlaylistSettingsFragment finalSettingsFrag = settingsFrag;
            if (finalSettingsFrag != null && finalSettingsFrag.isAdded()) {
                runOnUiThread(new UiTaskRunnable(finalSettingsFrag, 9));
            }
            // apply writes asynchronously; status and progress are written only while updating, so
            // older values stay stored when idle, but they are read only when is_updating is true.
            SharedPreferences.Editor editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit();
            editor.putBoolean("is_updating", isUpdating);
            if (isUpdating) {
                editor.putString("last_update_status", lastStatus);
                editor.putInt("last_update_progress", lastProgress);
            }
            editor.apply();

            String finalLastStatus = lastStatus;
            int finalLastProgress = lastProgress;
            Log.d("FadeMove",
                    "syncUpdateState terminé - État: " + isUpdating
                            + (isUpdating ? (", " + finalLastStatus + ", " + finalLastProgress + "%")
                            : ""));
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the title from the string resource each call, so repeated calls never stack badges.
     * The title gets a space and one U+FFFC character carrying an ImageSpan of ic_premium sized 18
     * dp; for example density 2.0 gives 36 px and 1.5 gives 27 px. Without the drawable the title
     * ends in " *". A null item is ignored.
     */
    public final void addPremiumBadge(int resTitleResId, MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        String base = getString(resTitleResId);
        Drawable drawable =
                ContextCompat.getDrawable(this, R.drawable.ic_premium);
        if (drawable == null) {
            menuItem.setTitle(base + " *");
            return;
        }
        // mutate gives this menu item its own drawable state, so bounds and alpha set here do not
        // change other users of the same resource.
        Drawable modifiable = drawable.mutate();
        int size = Math.round(18f * getResources().getDisplayMetrics().density);
        modifiable.setBounds(0, 0, size, size);
        modifiable.setAlpha(0xFF);
        SpannableStringBuilder sb = new SpannableStringBuilder(base);
        sb.append(' ');
        // The span covers exactly the one U+FFFC character appended after the space.
        int start = sb.length();
        sb.append('\uFFFC');
        ImageSpan span = new ImageSpan(modifiable, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(span, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuItem.setTitle(sb);
    }

    /**
     * Badges the five items that showPremiumSection gates; findItem returns null for a missing id
     * and addPremiumBadge then skips it. Errors are logged, not thrown.
     */
    public final void updatePremiumBadges() {
        try {
            if (navigationView == null)
                return;
            final MenuItem gestionGroupes = navigationView.getMenu()
                    .findItem(R.id.nav_group_management);
            final MenuItem visibiliteGroupes = navigationView.getMenu()
                    .findItem(R.id.nav_group_visibility);
            final MenuItem gestionChaines = navigationView.getMenu()
                    .findItem(R.id.nav_channel_visibility_management);
            final MenuItem preferences = navigationView.getMenu()
                    .findItem(R.id.nav_preferences);
            final MenuItem remoteMapping = navigationView.getMenu()
                    .findItem(R.id.nav_remote_mapping);
            addPremiumBadge(R.string.menu_gestion_des_groupes, gestionGroupes);
            addPremiumBadge(R.string.menu_visibilite_des_groupes, visibiliteGroupes);
            addPremiumBadge(R.string.menu_gestion_des_chaines, gestionChaines);
            addPremiumBadge(R.string.menu_preferences, preferences);
            addPremiumBadge(R.string.menu_remote_mapping, remoteMapping);
        } catch (Exception e) {
            Exception finalE = e;
            Log.e("FadeMove", "Erreur lors de la mise à jour des couronnes premium du menu", finalE);
        }
    }

    /**
     * Opens the drawer section of the item in settings_container under the tag that onCreate
     * restores. The five premium sections go through the paywall first: while unpaid it shows and
     * the current section stays.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_playlist_general) {
            // Prefers the attached general fragment; the unattached field is only used when none
            // exists.
            showSection(getGeneralFragment() != null ? getGeneralFragment() : generalFragment, "general", getString(R.string.text_playlist_informations), id);
        } else if (id == R.id.nav_playlist_settings) {
            showSection(settingsFragment, "settings", getString(R.string.text_playlist_configuration), id);
        } else if (id == R.id.nav_connection_test) {
            // A new fragment each time, so the test section never reuses earlier state.
            showSection(new ConnectionTestFragment(), "connection_test", getString(R.string.menu_test_de_connexion), id);
        } else if (id == R.id.nav_app_version) {
            appVersionFragment = new AppVersionFragment();
            showSection(appVersionFragment, "app_version", getString(R.string.menu_app_version), id);
        } else if (id == R.id.nav_group_management) {
            showPremiumSection(new GroupManagementFragment(), "group_management", R.string.menu_gestion_des_groupes, id);
        } else if (id == R.id.nav_group_visibility) {
            showPremiumSection(new GroupVisibilityFragment(), "group_visibility", R.string.menu_visibilite_des_groupes, id);
        } else if (id == R.id.nav_channel_visibility_management) {
            showPremiumSection(new ChannelVisibilityManagementFragment(), "channel_visibility_management", R.string.menu_gestion_des_chaines, id);
        } else if (id == R.id.nav_preferences) {
            showPremiumSection(new PreferencesFragment(), "preferences", R.string.menu_preferences, id);
        } else if (id == R.id.nav_remote_mapping) {
            remoteMappingFragment = new RemoteControlMappingFragment();
            showPremiumSection(remoteMappingFragment, "remote_mapping", R.string.menu_remote_mapping, id);
        } else {
            // Unhandled ids return false and leave the drawer open.
            return false;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        return true;
    }

    /**
     * The fragment is built before the paywall decides; it is only shown when access is granted,
     * and on denial the current section is reselected.
     */
    public final void showPremiumSection(Fragment fragment, String tag, int titleRes, int itemId) {
        app.iptv.util.IptvUtils.showPremiumSectionPaywall(this, getString(titleRes), new app.iptv.util.PremiumGateListener() {
            @Override
            public void onAccessGranted() {
                showSection(fragment, tag, getString(titleRes), itemId);
            }

            @Override
            public void onAccessDenied() {
                reloadCurrentFragment();
            }
        });
    }

    public final void showSection(Fragment fragment, String tag, String title, int itemId) {
        // replace removes whatever the container holds; commit throws if the activity state was
        // already saved. The tag is stored at once so onSaveInstanceState records the new section
        // even before the transaction runs.
        fragmentManager.beginTransaction().replace(R.id.settings_container, fragment, tag).commit();
        currentFragmentTag = tag;
        navigationView.setCheckedItem(itemId);
        toolbarTitle.setText(title);
    }
}
