/*
 * Lets the user remap remote-control keys in three groups: remote colour keys to TV commands,
 * remote colour keys to EPG actions, and player key actions to commands, all stored in the
 * "remote_control_mapping" preferences. onCreateView reads the premium state, loads the three
 * assignment maps through KeyBindings, and builds one expandable row per command or action, each
 * with a None option followed by one option per key. Clicks and key presses go to the listener
 * classes, which call back into the toggle and assign methods here. Each assign method checks
 * premium, updates the in-memory map, redraws the affected rows and writes its whole group back. A
 * premium LiveData observer calls setPremium, which falls back to default bindings when premium is
 * lost.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.myapp.wave.R;

import app.ui.FocusFirstMappingTask;
import app.ui.DeferredTaskRunnable;
import app.ui.MappingFocusRunnable;
import app.ui.RemoteControlClickListener;
import app.ui.SectionState;
import app.ui.ViewRegistry;
import app.ui.PremiumObserver;
import app.ui.PlayerKeyRow;
import app.ui.PlayerControllerFactory;
import app.ui.MultiActionClickListener;
import app.ui.KeyWrapperListener;
import app.ui.ApplyClickListener;
import app.ui.SectionKeyListener;
import app.ui.OptionKeyListener;
import app.ui.TvRowTask;

import app.iptv.util.IptvUtils;

import java.util.EnumMap;
import java.util.Map;

import app.data.CloudUser;

import androidx.appcompat.content.res.AppCompatResources;

import keymap.EpgAction;
import keymap.KeyCommand;
import keymap.KeyAction;
import keymap.KeyCode;
import keymap.KeyBindings;

import androidx.core.view.ViewCompat;

public class RemoteControlMappingFragment extends Fragment {

    /**
     * One row state per KeyCommand in the TV section, filled in onCreateView; toggles and
     * collapseAllRows walk its values.
     */
    public final EnumMap<KeyCommand, SectionState> tvRows          = new EnumMap<>(KeyCommand.class);
    /**
     * Each KeyCommand's assigned remote key. After refreshTvAssignments every command has an
     * entry, and a null value means unassigned, which EnumMap allows.
     */
    public final EnumMap<KeyCommand, KeyCode>      tvAssignments   = new EnumMap<>(KeyCommand.class);

    /**
     * EPG rows keyed by action. buildRowsFromXml fills it from views already in the layout instead
     * of inflating new rows.
     */
    public final EnumMap<EpgAction, ViewRegistry> epgRows        = new EnumMap<>(EpgAction.class);
    /**
     * Each EPG action's assigned key. After refreshEpgAssignments every action has an entry, and
     * null means none.
     */
    public final EnumMap<EpgAction, KeyCode>      epgAssignments = new EnumMap<>(EpgAction.class);

    /**
     * Player rows reuse KeyCommand as the key, but each row's options are KeyAction values rather
     * than KeyCode values.
     */
    public final EnumMap<KeyCommand, PlayerKeyRow> playerRows        = new EnumMap<>(KeyCommand.class);
    /**
     * Each command's assigned player KeyAction, with null meaning none. The map is saved inverted,
     * keyed by KeyAction.
     */
    public final EnumMap<KeyCommand, KeyAction>         playerAssignments   = new EnumMap<>(KeyCommand.class);

    /**
     * The header, arrow and content views come from findViewById and may be null. Every method
     * that uses them checks for null first, and the section toggles do nothing without them.
     */
    public View       tvPlayerHeader;
    public ImageView  tvPlayerArrow;
    public LinearLayout tvPlayerContent;
    public LinearLayout tvActionsContainer;
    public LinearLayout playerActionsContainer;

    public View       epgHeader;
    public ImageView  epgArrow;
    public LinearLayout epgContent;

    /**
     * defaultHint keeps the layout's own hint text so updateHints can restore it when premium
     * comes back after the premium hint was shown.
     */
    public TextView hintView;
    public CharSequence defaultHint;

    /**
     * premiumStore is null when the CloudUser lookup threw. premium is the cached flag that each
     * assign method checks before changing anything.
     */
    public CloudUser premiumStore;
    public boolean premium = false;

    /**
     * Caches the feature name passed to the paywall, so showPremiumDialog can still use it when
     * called from a listener.
     */
    public String premiumFeature;

    /**
     * Inflates the screen and builds all rows. The order matters: premium is read first,
     * non-premium users are reset to default bindings, the maps are loaded, and only then are rows
     * built. This lets each row's first updateXRow call show the stored assignment. Both sections
     * start open (content visible, arrow rotated 180°), and updateHints then sets the hint and the
     * premium header labels.
     */
    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_remote_control_mapping, container, false);

        tvPlayerHeader = root.findViewById(R.id.headerTvPlayer);
        tvPlayerArrow   = root.findViewById(R.id.arrowTvPlayer);
        tvPlayerContent = root.findViewById(R.id.contentTvPlayer);
        tvActionsContainer = root.findViewById(R.id.containerTvActions);
        playerActionsContainer     = root.findViewById(R.id.containerPlayerActions);
        epgHeader = root.findViewById(R.id.headerEpg);
        epgArrow   = root.findViewById(R.id.arrowEpg);
        epgContent = root.findViewById(R.id.contentEpg);

        hintView = root.findViewById(R.id.textMappingHint);
        defaultHint = hintView != null ? hintView.getText() : null;

        // The feature name is read before the premium check so the paywall has it even when the
        // CloudUser lookup throws.
        premiumFeature = getString(R.string.remote_mapping_premium_feature);
        // Any failure while getting CloudUser is treated as not premium, so the screen still
        // builds.
        try {
            premiumStore = CloudUser.getInstance(requireContext());
            premium = premiumStore != null && premiumStore.isPremium();
        } catch (Exception ignored) {
            premiumStore = null;
            premium = false;
        }

        // Without premium, stored bindings are reset to defaults before loading. The rows then
        // always show what a non-premium user really gets.
        if (!premium) {
            KeyBindings.resetToDefaults(requireContext());
        }

        // All three maps must be filled before rows are built, because buildOptionsFor,
        // createEpgRow and buildPlayerOptionsFor end by rendering from them.
        refreshTvAssignments();
        refreshEpgAssignments();
        refreshPlayerAssignments();

        // Clear any leftover rows from a previous build.
        if (tvActionsContainer != null) tvActionsContainer.removeAllViews();
        if (playerActionsContainer != null) playerActionsContainer.removeAllViews();
        // Clearing the maps together with the containers keeps row states from pointing at views
        // that were removed.
        tvRows.clear();
        playerRows.clear();

        // Builds one TV row per KeyCommand in declaration order. Each title is tied to its
        // SectionState through the click and key listeners before its options are built.
        if (tvActionsContainer != null) {
            for (KeyCommand command : KeyCommand.values()) {
                View row = inflater.inflate(R.layout.item_remote_mapping_row, tvActionsContainer, false);
                TextView title   = row.findViewById(R.id.mappingRowTitle);
                TextView summary = row.findViewById(R.id.mappingRowSummary);
                LinearLayout col = row.findViewById(R.id.mappingRowOptions);

                title.setText(command.titleRes);
                SectionState state = new SectionState(command, summary, col);
                tvRows.put(command, state);
                state.title.setOnClickListener(new ApplyClickListener(this, state, 5));
                state.title.setOnKeyListener(new KeyWrapperListener(this, state, 11));
                tvActionsContainer.addView(row);
                // The options are built after the row is added, so the title already has the
                // focus-up target that the first option links to.
                buildOptionsFor(inflater, col, state, command);
            }
        }

        // The player section builds the same per-command rows as the TV section, but fills them
        // with KeyAction options from buildPlayerOptionsFor.
        if (playerActionsContainer != null) {
            for (KeyCommand command : KeyCommand.values()) {
                View row = inflater.inflate(R.layout.item_remote_mapping_row, playerActionsContainer, false);
                TextView title   = row.findViewById(R.id.mappingRowTitle);
                TextView summary = row.findViewById(R.id.mappingRowSummary);
                LinearLayout col = row.findViewById(R.id.mappingRowOptions);

                title.setText(command.titleRes);
                PlayerKeyRow state = new PlayerKeyRow(command, summary, col);
                playerRows.put(command, state);
                state.title.setOnClickListener(new ApplyClickListener(this, state, 3));
                state.title.setOnKeyListener(new KeyWrapperListener(this, state, 12));
                playerActionsContainer.addView(row);
                buildPlayerOptionsFor(inflater, col, state, command);
            }
        }

        // EPG rows are built last, against views already in the inflated layout, which fills
        // epgRows before the section headers and updateHints use it.
        buildRowsFromXml(inflater, root);

        // The TV section starts expanded. Its header toggles it on click and through
        // SectionKeyListener.
        if (tvPlayerHeader != null && tvPlayerArrow != null && tvPlayerContent != null) {
            tvPlayerContent.setVisibility(View.VISIBLE);
            tvPlayerArrow.setRotation(180f);
            tvPlayerHeader.setOnClickListener(new RemoteControlClickListener(this, 1));
            tvPlayerHeader.setOnKeyListener(new SectionKeyListener(this, 0));
        }
        if (epgHeader != null && epgArrow != null && epgContent != null) {
            epgContent.setVisibility(View.VISIBLE);
            epgArrow.setRotation(180f);
            epgHeader.setOnClickListener(new RemoteControlClickListener(this, 0));
            epgHeader.setOnKeyListener(new SectionKeyListener(this, 1));
        }


        updateHints();
        return root;
    }

    /**
     * Runs after onCreateView. It retries the CloudUser lookup if that first attempt failed, then
     * switches from the one-time premium read to live updates.
     */
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isAdded guards the requireContext calls below.
        if (!isAdded()) return;

        if (premiumStore == null) {
            try {
                premiumStore = CloudUser.getInstance(requireContext());
            } catch (Exception ignored) {
                premiumStore = null;
            }
        }

        // Without a store, setPremium(false) drops any premium state and resets bindings.
        // Otherwise premium changes go to a PremiumObserver tied to the view lifecycle, so updates
        // stop when the view is destroyed.
        if (premiumStore == null) {
            setPremium(false);
        } else {
            ((LiveData) premiumStore.premiumStatus).observe(getViewLifecycleOwner(), new PremiumObserver(this, 5));
        }
        updateHints();
    }


    /**
     * Rebuilds tvAssignments from the stored key-to-command map. It loads the map under the
     * KeyBindings class lock and inverts it. When several keys point at one command, the key
     * declared last wins, because EnumMap iterates in ordinal order. For example, if keys X then Y
     * both map to PLAY, the inverse gives PLAY→Y.
     */
    public final void refreshTvAssignments() {
        Context context = requireContext();
        EnumMap<KeyCommand, KeyCode> inverse;
        synchronized (KeyBindings.class) {
            EnumMap<KeyCode, KeyCommand> forward = KeyBindings.loadTvMappings(context);
            inverse = new EnumMap<>(KeyCommand.class);
            for (EnumMap.Entry<KeyCode, KeyCommand> entry : forward.entrySet()) {
                inverse.put(entry.getValue(), entry.getKey());
            }
        }
        // A second load is scanned for commands that the inverse left empty. That scan picks the
        // first matching key in ordinal order. A command with no key at all is stored as null.
        EnumMap<KeyCode, KeyCommand> saved = KeyBindings.loadTvMappings(context);
        tvAssignments.clear();
        for (KeyCommand command : KeyCommand.values()) {
            KeyCode code = inverse.get(command);
            if (code == null) {
                // Fallback: search the saved mapping directly.
                for (EnumMap.Entry<KeyCode, KeyCommand> entry : saved.entrySet()) {
                    if (entry.getValue() == command) {
                        code = entry.getKey();
                        break;
                    }
                }
            }
            tvAssignments.put(command, code);
        }
    }

    /**
     * Same inversion as refreshTvAssignments, but the stored map is KeyAction→KeyCommand and the
     * result is KeyCommand→KeyAction. Each command ends up with one action or null.
     */
    public final void refreshPlayerAssignments() {
        Context context = requireContext();
        EnumMap<KeyCommand, KeyAction> inverse;
        synchronized (KeyBindings.class) {
            EnumMap<KeyAction, KeyCommand> forward  = KeyBindings.loadPlayerMappings(context);
            inverse  = new EnumMap<>(KeyCommand.class);
            for (EnumMap.Entry<KeyAction, KeyCommand> entry : forward.entrySet()) {
                inverse.put(entry.getValue(), entry.getKey());
            }
        }
        EnumMap<KeyAction, KeyCommand> saved = KeyBindings.loadPlayerMappings(context);
        playerAssignments.clear();
        for (KeyCommand command : KeyCommand.values()) {
            KeyAction code;
            code = inverse.get(command);
            if (code == null) {
                // Fallback: search the saved mapping directly.
                for (EnumMap.Entry<KeyAction, KeyCommand> entry : saved.entrySet()) {
                    if (entry.getValue() == command) {
                        code = entry.getKey();
                        break;
                    }
                }
            }
            playerAssignments.put(command, code);
        }
    }

    /**
     * The EPG preference key is this prefix plus the KeyCode id. The TV map uses "button_" and the
     * player map uses "player_", all in the same "remote_control_mapping" preferences.
     */
    private static final String EPG_BUTTON_KEY_PREFIX = "epg_button_";

    /**
     * Same inversion and fallback as the TV refresh, keyed by EpgAction. Afterwards every action
     * has an entry, possibly null.
     */
    public final void refreshEpgAssignments() {
        Context context = requireContext();
        EnumMap<EpgAction, KeyCode> inverse;
        synchronized (KeyBindings.class) {
            EnumMap<KeyCode, EpgAction> forward = KeyBindings.loadEpgMappings(context);
            inverse = new EnumMap<>(EpgAction.class);
            for (EnumMap.Entry<KeyCode, EpgAction> entry : forward.entrySet()) {
                inverse.put(entry.getValue(), entry.getKey());
            }
        }
        EnumMap<KeyCode, EpgAction> saved = KeyBindings.loadEpgMappings(context);
        epgAssignments.clear();
        for (EpgAction action : EpgAction.values()) {
            KeyCode code = inverse.get(action);
            if (code == null) {
                for (EnumMap.Entry<KeyCode, EpgAction> entry : saved.entrySet()) {
                    if (entry.getValue() == action) {
                        code = entry.getKey();
                        break;
                    }
                }
            }
            epgAssignments.put(action, code);
        }
    }


    /**
     * Assigns a key to an EPG action, or clears it when code is null. A key can belong to only one
     * action, so a conflict is settled by swapping. For example, if A has RED and B has GREEN,
     * assigning GREEN to A gives B RED. If A had no key, B is left with null.
     */
    public final void assignEpgButton(@NonNull EpgAction action, @Nullable KeyCode code) {
        // Without premium nothing changes. The paywall is shown instead.
        if (!premium) {
            showPremiumDialog();
            return;
        }
        KeyCode current = epgAssignments.get(action);
        // Assigning the key an action already has is a no-op, which also skips the write to
        // preferences.
        if (current == code) return;

        if (code != null) {
            // Conflict: swap with whatever action currently uses this code (if
            // any), moving the displaced action to the old code.
            EpgAction displaced = null;
            for (EnumMap.Entry<EpgAction, KeyCode> entry : epgAssignments.entrySet()) {
                if (entry.getValue() == code) { displaced = entry.getKey(); break; }
            }
            // The displaced != action check is extra safety here. The early return above already
            // excludes the case where the action already held this code.
            if (displaced != null && displaced != action) {
                epgAssignments.put(displaced, current);
                updateEpgRow(epgRows.get(displaced));
            }
        }

        epgAssignments.put(action, code);
        ViewRegistry state = epgRows.get(action);
        updateEpgRow(state);
        // Focus goes to the row title, and a MappingFocusRunnable is posted 80 ms later to run
        // once the redraw has settled.
        if (state != null) {
            final View header = state.emptyLabel;
            header.requestFocus();
            header.postDelayed(new MappingFocusRunnable(this, state, 1), 80);
        }

        // Persist.
        Context context = requireContext();
        // Writes the whole EPG group, not just the changed action. Every KeyCode gets an entry,
        // with "__none__" marking a free key. The map is built under the same lock that the
        // refresh methods use for reading. apply() writes asynchronously.
        EnumMap<EpgAction, KeyCode> assignments = epgAssignments;
        synchronized (KeyBindings.class) {
            EnumMap<KeyCode, EpgAction> byCode = new EnumMap<>(KeyCode.class);
            for (Map.Entry<EpgAction, KeyCode> entry : assignments.entrySet()) {
                EpgAction key = entry.getKey();
                KeyCode value = entry.getValue();
                if (key != null && value != null) {
                    byCode.put(value, key);
                }
            }
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("remote_control_mapping", Context.MODE_PRIVATE).edit();
            for (KeyCode keyCode : KeyCode.values()) {
                EpgAction mapped = byCode.get(keyCode);
                if (mapped != null) {
                    editor.putString(EPG_BUTTON_KEY_PREFIX + keyCode.id, mapped.id);
                } else {
                    editor.putString(EPG_BUTTON_KEY_PREFIX + keyCode.id, "__none__");
                }
            }
            editor.apply();
        }
    }

    /**
     * Assigns a TV key the same way as assignEpgButton: a conflict moves the other command to this
     * command's old key, which may be null. A toast then names the key and the command it was
     * taken from.
     */
    public final void assignTvButton(@NonNull KeyCommand command, @Nullable KeyCode code) {
        if (!premium) {
            showPremiumDialog();
            return;
        }

        KeyCode current = tvAssignments.get(command);
        if (current == code) return;

        if (code != null) {
            KeyCommand displaced = null;
            for (EnumMap.Entry<KeyCommand, KeyCode> entry : tvAssignments.entrySet()) {
                if (entry.getValue() == code) { displaced = entry.getKey(); break; }
            }

            // No displaced != command check is needed: when command already held code, current
            // equals code and the method returned early. old is the same value as current.
            if (displaced != null) {
                KeyCode old = tvAssignments.get(command);
                tvAssignments.put(displaced, old);
                updateTvRow(tvRows.get(displaced));
                // Tell the user which action the button was taken from.
                Toast.makeText(
                        requireContext(),
                        getString(R.string.remote_mapping_conflict_toast,
                                getString(code.labelRes), getString(displaced.titleRes)),
                        Toast.LENGTH_SHORT).show();
            }
        }

        tvAssignments.put(command, code);
        SectionState state = tvRows.get(command);
        updateTvRow(state);
        if (state != null) {
            final View header = state.title;
            header.requestFocus();
            header.postDelayed(new TvRowTask(this, state, 0), 80);
        }

        // Writes every KeyCode under "button_" plus its id, with the mapped command id or
        // "__none__". If two commands shared a key, only the one later in ordinal order would be
        // kept.
        Context context = requireContext();
        EnumMap<KeyCommand, KeyCode> assignments = tvAssignments;
        synchronized (KeyBindings.class) {
            EnumMap<KeyCode, KeyCommand> byCode = new EnumMap<>(KeyCode.class);
            for (Map.Entry<KeyCommand, KeyCode> entry : assignments.entrySet()) {
                KeyCommand key = entry.getKey();
                KeyCode value = entry.getValue();
                if (key != null && value != null) {
                    byCode.put(value, key);
                }
            }
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("remote_control_mapping", Context.MODE_PRIVATE).edit();
            for (KeyCode keyCode : KeyCode.values()) {
                KeyCommand mapped = byCode.get(keyCode);
                if (mapped != null) {
                    editor.putString("button_" + keyCode.id, mapped.id);
                } else {
                    editor.putString("button_" + keyCode.id, "__none__");
                }
            }
            editor.apply();
        }
    }

    /**
     * The player version of the swap-and-save flow. Values are KeyAction rather than KeyCode, and
     * a displaced command gets this command's previous action. No toast is shown here, unlike the
     * TV path.
     */
    public final void assignPlayerButton(@NonNull KeyCommand command, @Nullable KeyAction code) {
        if (!premium) {
            showPremiumDialog();
            return;
        }
        KeyAction current = playerAssignments.get(command);
        if (current == code) return;

        if (code != null) {
            KeyCommand displaced = null;
            for (EnumMap.Entry<KeyCommand, KeyAction> entry : playerAssignments.entrySet()) {
                if (entry.getValue() == code) { displaced = entry.getKey(); break; }
            }
            if (displaced != null && displaced != command) {
                playerAssignments.put(displaced, current);
                updatePlayerRow(playerRows.get(displaced));
            }
        }

        playerAssignments.put(command, code);
        PlayerKeyRow state = playerRows.get(command);
        updatePlayerRow(state);
        if (state != null) {
            final View header = state.title;
            header.requestFocus();
            header.postDelayed(new DeferredTaskRunnable(this, state, 0), 80);
        }

        // Saves one preference per KeyAction ("player_" plus its id) that holds a command id or
        // "__none__". The stored direction is the reverse of playerAssignments.
        Context context = requireContext();
        EnumMap<KeyCommand, KeyAction> assignments = playerAssignments;
        synchronized (KeyBindings.class) {
            EnumMap<KeyAction, KeyCommand> byAction = new EnumMap<>(KeyAction.class);
            for (Map.Entry<KeyCommand, KeyAction> entry : assignments.entrySet()) {
                KeyCommand key = entry.getKey();
                KeyAction value = entry.getValue();
                if (key != null && value != null) {
                    byAction.put(value, key);
                }
            }
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("remote_control_mapping", Context.MODE_PRIVATE).edit();
            for (KeyAction keyAction : KeyAction.values()) {
                KeyCommand mapped = byAction.get(keyAction);
                if (mapped != null) {
                    editor.putString("player_" + keyAction.id, mapped.id);
                } else {
                    editor.putString("player_" + keyAction.id, "__none__");
                }
            }
            editor.apply();
        }
    }

    /** Re-renders every row label + option state. */
    public final void refreshAllRows() {
        // Only rows that already exist are redrawn, so this is safe to call before rows are built;
        // the maps are simply empty then.
        for (SectionState state : tvRows.values()) updateTvRow(state);
        for (ViewRegistry state : epgRows.values()) updateEpgRow(state);
        for (PlayerKeyRow state : playerRows.values()) updatePlayerRow(state);
    }

    /**
     * Draws a TV row from tvAssignments. The title shows a coloured dot for the assigned key, its
     * label and an up or down arrow. The option matching the key is marked selected. The None
     * option is selected only when no option matched, which includes a null assignment.
     */
    public final void updateTvRow(@Nullable SectionState state) {
        if (state == null) return;
        KeyCode code = tvAssignments.get(state.key);
        String nameText = code != null
                ? getString(code.labelRes)
                : getString(R.string.remote_mapping_option_none);

        CharSequence label = buildRowTitle(state.expanded, code, nameText);
        state.title.setText(label);
        // The content description gives only the assigned key name, leaving out the dot and arrow
        // glyphs.
        state.title.setContentDescription(getString(R.string.remote_mapping_assigned_to, nameText));
        // The title stays selected while its options are open.
        state.title.setSelected(state.expanded);

        boolean anySelected = false;
        for (EnumMap.Entry<KeyCode, View> entry : state.stateMap.entrySet()) {
            boolean sel = entry.getKey() == code;
            entry.getValue().setSelected(sel);
            if (sel) anySelected = true;
        }
        if (state.view != null) state.view.setSelected(!anySelected);
    }

    /**
     * Same as updateTvRow for player rows, but the label is plain text, with no coloured dot,
     * because KeyAction values are not drawn with a colour here.
     */
    public final void updatePlayerRow(@Nullable PlayerKeyRow state) {
        if (state == null) return;
        KeyAction code  = playerAssignments.get(state.key);
        String nameText       = code != null
                ? getString(code.labelRes)
                : getString(R.string.remote_mapping_option_none);

        String label = new StringBuilder(nameText)
                .append(state.expanded ? " \u25b2" : " \u25bc").toString();
        state.title.setText(label);
        state.title.setContentDescription(getString(R.string.remote_mapping_assigned_to, nameText));
        state.title.setSelected(state.expanded);

        boolean anySelected = false;
        for (EnumMap.Entry<KeyAction, View> entry : state.stateMap.entrySet()) {
            boolean sel = entry.getKey() == code;
            entry.getValue().setSelected(sel);
            if (sel) anySelected = true;
        }
        if (state.view != null) state.view.setSelected(!anySelected);
    }


    /**
     * The EPG version of the row update. In ViewRegistry, emptyLabel is the clickable title,
     * attached is the expanded flag, viewsByType maps each key to its option, and explicitFocus is
     * the None option.
     */
    public final void updateEpgRow(@Nullable ViewRegistry state) {
        if (state == null) return;
        KeyCode code = epgAssignments.get(state.owner);
        String name = code != null ? getString(code.labelRes) : getString(R.string.remote_mapping_option_none);

        CharSequence labelText = buildRowTitle(state.attached, code, name);
        state.emptyLabel.setText(labelText);
        state.emptyLabel.setContentDescription(getString(R.string.remote_mapping_assigned_to, name));
        state.emptyLabel.setSelected(state.attached);

        boolean anySelected = false;
        for (EnumMap.Entry<KeyCode, View> entry : state.viewsByType.entrySet()) {
            boolean sel = entry.getKey() == code;
            entry.getValue().setSelected(sel);
            if (sel) anySelected = true;
        }
        // 'None' option highlight.
        if (state.explicitFocus != null) state.explicitFocus.setSelected(!anySelected);
    }

    /**
     * Does nothing when the state is already right, so collapseAllRows costs little on closed
     * rows. Opening posts a MappingFocusRunnable after 100 ms to handle focus once the options are
     * visible.
     */
    public final void setEpgRowExpanded(@NonNull ViewRegistry state, boolean expanded) {
        if (state.attached == expanded) return;
        state.attached = expanded;
        state.container.setVisibility(expanded ? View.VISIBLE : View.GONE);
        updateEpgRow(state);

        if (expanded) {
            final View container = state.container;
            container.postDelayed(new MappingFocusRunnable(this, state, 0),100);
        }
    }

    /**
     * Opens or closes one EPG row. Opening without premium shows the paywall, but the row still
     * opens so options can be browsed; assignment stays blocked in assignEpgButton. Opening first
     * closes every other row in all three groups, so a toggle leaves one row open.
     */
    public final void toggleEpgRow(@NonNull ViewRegistry state) {
        boolean wasAttached = state.attached;
        boolean opening     = !wasAttached;
        if (opening && !premium) {
            showPremiumDialog();
        }
        if (opening) {
            for (SectionState s : tvRows.values()) setTvRowExpanded(s, false);
            for (ViewRegistry s : epgRows.values()) {
                if (s != state) setEpgRowExpanded(s, false);
            }
            for (PlayerKeyRow s : playerRows.values()) setPlayerRowExpanded(s, false);
        }
        setEpgRowExpanded(state, opening);
    }

    /**
     * The TV version of toggleEpgRow. It closes all other TV rows, all EPG rows and all player
     * rows before opening this one.
     */
    public final void toggleTvRow(@NonNull SectionState state) {
        boolean wasAttached = state.expanded;
        boolean opening     = !wasAttached;
        if (opening && !premium) {
            showPremiumDialog();
        }
        if (opening) {
            for (SectionState s : tvRows.values()) {
                if (s != state) setTvRowExpanded(s, false);
            }
            for (ViewRegistry s : epgRows.values()) setEpgRowExpanded(s, false);
            for (PlayerKeyRow s : playerRows.values()) setPlayerRowExpanded(s, false);
        }
        setTvRowExpanded(state, opening);
    }

    /**
     * The player version of the toggles. It closes every TV and EPG row and every other player row
     * before opening this one.
     */
    public final void togglePlayerRow(@NonNull PlayerKeyRow state) {
        boolean wasAttached = state.expanded;
        boolean opening     = !wasAttached;
        if (opening && !premium) {
            showPremiumDialog();
        }
        if (opening) {
            for (SectionState s : tvRows.values()) setTvRowExpanded(s, false);
            for (ViewRegistry s : epgRows.values()) setEpgRowExpanded(s, false);
            for (PlayerKeyRow s : playerRows.values()) {
                if (s != state) setPlayerRowExpanded(s, false);
            }
        }
        setPlayerRowExpanded(state, opening);
    }

    /**
     * Changes expansion only when it actually changes. It redraws the title arrow, and when
     * opening it posts a TvRowTask after 100 ms for the newly shown options.
     */
    public final void setTvRowExpanded(@NonNull SectionState state, boolean expanded) {
        if (state.expanded == expanded) return;
        state.expanded = expanded;
        state.container.setVisibility(expanded ? View.VISIBLE : View.GONE);
        updateTvRow(state);
        if (expanded) {
            final View container = state.container;
            container.postDelayed(new TvRowTask(this, state, 1), 100);
        }
    }

    /**
     * The player version of setTvRowExpanded, using DeferredTaskRunnable for the delayed step.
     */
    public final void setPlayerRowExpanded(@NonNull PlayerKeyRow state, boolean expanded) {
        if (state.expanded == expanded) return;
        state.expanded = expanded;
        state.container.setVisibility(expanded ? View.VISIBLE : View.GONE);
        updatePlayerRow(state);
        if (expanded) {
            final View container = state.container;
            container.postDelayed(new DeferredTaskRunnable(this, state, 1), 100);
        }
    }

    /**
     * Shows or hides the whole EPG section. Content visibility is the state, and the arrow at 180°
     * means open. Closing collapses rows in every section, not only the EPG one.
     */
    public final void toggleEpgSection() {
        if (epgContent == null || epgArrow == null) return;
        boolean wasVisible = epgContent.getVisibility() == View.VISIBLE;
        boolean opening    = !wasVisible;

        // Opening still goes ahead without premium, after the paywall is shown.
        if (opening && !premium) {
            showPremiumDialog();
        }

        if (!opening) {
            collapseAllRows();
        }
        epgContent.setVisibility(opening ? View.VISIBLE : View.GONE);
        epgArrow.setRotation(opening ? 180f : 0f);

        // The first mapping gets focus only if the header had it, so a click while focus is
        // elsewhere doesn't move it. The task is posted so it runs after the visibility change is
        // laid out.
        if (opening && epgHeader.hasFocus()) {
            epgContent.post(new FocusFirstMappingTask(this, 1));
        }
    }

    /**
     * The TV section toggle, working the same way as toggleEpgSection on the TV header, arrow and
     * content.
     */
    public final void toggleTvSection() {
        if (tvPlayerContent == null || tvPlayerArrow == null) return;
        boolean wasVisible = tvPlayerContent.getVisibility() == View.VISIBLE;
        boolean opening    = !wasVisible;

        if (opening && !premium) {
            showPremiumDialog();
        }

        if (!opening) collapseAllRows();
        tvPlayerContent.setVisibility(opening ? View.VISIBLE : View.GONE);
        tvPlayerArrow.setRotation(opening ? 180f : 0f);

        if (opening && tvPlayerHeader.hasFocus()) {
            tvPlayerContent.post(new FocusFirstMappingTask(this, 0));
        }
    }

    /**
     * Closes every row in all three groups. setXRowExpanded skips rows that are already closed.
     */
    public final void collapseAllRows() {
        for (SectionState s : tvRows.values())   setTvRowExpanded(s, false);
        for (ViewRegistry s : epgRows.values()) setEpgRowExpanded(s, false);
        for (PlayerKeyRow s : playerRows.values())    setPlayerRowExpanded(s, false);
    }

    /**
     * Opens the premium paywall, but only when the fragment is attached, the user isn't premium,
     * and no premium dialog is already showing, which keeps repeated toggles from stacking
     * dialogs.
     */
    public final void showPremiumDialog() {
        if (!isAdded() || premium) return;
        String feature = premiumFeature != null
                ? premiumFeature
                : getString(R.string.remote_mapping_premium_feature);

        PlayerControllerFactory callback = new PlayerControllerFactory(this, 9);
        if (IptvUtils.isPremiumDialogShowing()) return;
        IptvUtils.showPremiumSectionPaywall(requireActivity(), feature, callback);
    }


    /**
     * Applies a premium change. When the value is unchanged, only the hints are refreshed. Losing
     * premium resets the stored bindings to defaults, reloads all three maps, redraws and
     * collapses every row. Gaining premium keeps the current bindings and only refreshes the
     * hints.
     */
    public final void setPremium(boolean next) {
        if (premium == next) {
            updateHints();
            return;
        }
        premium = next;
        if (!premium && isAdded()) {
            KeyBindings.resetToDefaults(requireContext());
            refreshTvAssignments();
            refreshEpgAssignments();
            refreshPlayerAssignments();
            refreshAllRows();
            collapseAllRows();
        }
        updateHints();
    }


    /**
     * Sets the hint for the current premium state, relabels both section headers, and redraws all
     * rows so their state matches the maps.
     */
    public final void updateHints() {
        if (!isAdded()) return;
        if (hintView != null) {
            if (premium) {
                CharSequence base = defaultHint != null
                        ? defaultHint
                        : getString(R.string.remote_mapping_section_hint);
                hintView.setText(base);
            } else {
                hintView.setText(getString(R.string.remote_mapping_premium_hint));
            }
        }
        applyPremiumLabel(R.string.remote_mapping_section_tv_player, tvPlayerHeader);
        applyPremiumLabel(R.string.remote_mapping_epg_section_title, epgHeader);

        // Re-render all rows.
        refreshAllRows();
    }


    /**
     * Puts the premium icon after a section header's label. The target is the header itself when
     * it is a TextView, otherwise its first direct TextView child. The icon is 18 dp square, so at
     * density 2.0 it is round(36.0) = 36 px and at 1.5 it is 27 px. Without the drawable, " *" is
     * appended instead. The label is dimmed to 70% opacity without premium.
     */
    public final void applyPremiumLabel(@StringRes int labelRes, @Nullable View header) {
        if (!isAdded() || header == null) return;

        TextView target = (header instanceof ViewGroup)
                ? findFirstTextView((ViewGroup) header)
                : (header instanceof TextView ? (TextView) header : null);
        if (target == null) return;

        String base = getString(labelRes);
        Drawable premiumIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_premium);
        if (premiumIcon != null) {
            // mutate() gives this label its own drawable state, so changes don't leak to other
            // users of the same resource.
            Drawable icon = premiumIcon.mutate();
            float density = getResources().getDisplayMetrics().density;
            int iconSize = Math.round(density * 18f);
            icon.setBounds(0, 0, iconSize, iconSize);

            SpannableStringBuilder ssb = new SpannableStringBuilder(base);
            ssb.append(' ');
            int iconStart = ssb.length();
            // The object replacement character takes the ImageSpan's place in the text, one
            // character after the space.
            ssb.append('\uFFFC');
            ssb.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM),
                    iconStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            target.setText(ssb);
        } else {
            target.setText(base + " *");
        }

        target.setAlpha(premium ? 1f : 0.7f);
    }

    /**
     * Searches only direct children, in order, and returns null when none is a TextView. Nested
     * text views are not found.
     */
    @Nullable
    private static TextView findFirstTextView(@NonNull ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) return (TextView) child;
        }
        return null;
    }

    /**
     * Rebuilds a TV row's option list: None first, then one option per KeyCode in declaration
     * order. Each option is recorded in stateMap, which updateTvRow uses to find it. The container
     * is cleared first, so None is always the first child, and only None gets its up-focus set to
     * the row title.
     */
    private void buildOptionsFor(@NonNull LayoutInflater inflater,
                                 @NonNull LinearLayout container,
                                 @NonNull SectionState state,
                                 @NonNull KeyCommand command) {
        container.removeAllViews();
        state.stateMap.clear();
        state.view = null;

        // 'None' option clears the mapping.
        View noneOption = inflater.inflate(R.layout.item_remote_mapping_option, container, false);
        noneOption.setFocusable(true);
        noneOption.setClickable(true);
        setNoneOption(noneOption);
        boolean noneFirst = container.getChildCount() == 0;
        container.addView(noneOption);
        noneOption.setOnClickListener(new MultiActionClickListener(this, state, null, 6));
        noneOption.setOnKeyListener(new OptionKeyListener(this, state, null, noneFirst, 0));
        // Pressing up from the top option returns focus to the row title.
        if (noneFirst) noneOption.setNextFocusUpId(state.title.getId());
        state.view = noneOption;

        for (KeyCode code : KeyCode.values()) {
            View option = inflater.inflate(R.layout.item_remote_mapping_option, container, false);
            // The tag holds the KeyCode, so other code can read it from the view.
            option.setTag(code);
            option.setFocusable(true);
            option.setClickable(true);

            View colorSwatch = option.findViewById(R.id.remoteOptionColorIndicator);
            TextView label = option.findViewById(R.id.remoteOptionLabel);
            // The swatch is tinted with the key's colour resource. The None option uses the
            // neutral colour from setNoneOption.
            ViewCompat.setBackgroundTintList(colorSwatch, ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), code.colorRes)));
            label.setText(code.labelRes);
            option.setContentDescription(getString(code.labelRes));

            // After None has been added the child count is at least one, so isFirst is false for
            // every key option here.
            boolean isFirst = container.getChildCount() == 0;
            container.addView(option);
            option.setOnClickListener(new MultiActionClickListener(this, state, code, 6));
            option.setOnKeyListener(new OptionKeyListener(this, state, code, isFirst, 0));
            if (isFirst) option.setNextFocusUpId(state.title.getId());


            state.stateMap.put(code, option);
        }

        // Renders once so the title and the selection show the stored assignment right away.
        updateTvRow(state);
    }

    /**
     * Binds the four EPG rows to views defined in the layout. It then chains up-focus so each row
     * title leads to the previous row's summary view, and the first row leads to the EPG header.
     * The get calls cannot return null, because createEpgRow has just put each action.
     */
    private void buildRowsFromXml(@NonNull LayoutInflater inflater, @NonNull View root) {
        createEpgRow(inflater, root, EpgAction.ADD_CHANNEL_TO_FAVORITES,
                R.id.textSummaryEpgFavorites, R.id.optionsEpgFavorites);
        createEpgRow(inflater, root, EpgAction.SHOW_PROGRAM_DETAILS,
                R.id.textSummaryEpgDetails, R.id.optionsEpgDetails);
        createEpgRow(inflater, root, EpgAction.EXIT_APPLICATION,
                R.id.textSummaryEpgExit, R.id.optionsEpgExit);
        createEpgRow(inflater, root, EpgAction.ADD_TO_CUSTOM_GROUP,
                R.id.textSummaryEpgCustomGroup, R.id.optionsEpgCustomGroup);

        epgRows.get(EpgAction.ADD_CHANNEL_TO_FAVORITES).emptyLabel.setNextFocusUpId(R.id.headerEpg);
        epgRows.get(EpgAction.SHOW_PROGRAM_DETAILS).emptyLabel.setNextFocusUpId(R.id.textSummaryEpgFavorites);
        epgRows.get(EpgAction.EXIT_APPLICATION).emptyLabel.setNextFocusUpId(R.id.textSummaryEpgDetails);
        epgRows.get(EpgAction.ADD_TO_CUSTOM_GROUP).emptyLabel.setNextFocusUpId(R.id.textSummaryEpgExit);
    }

    /**
     * Makes one EPG row from existing layout views. It registers the row in epgRows before adding
     * listeners, then fills the option column the same way as buildOptionsFor: None first, then
     * one option per KeyCode. It ends with a first render.
     */
    public final ViewRegistry createEpgRow(@NonNull LayoutInflater inflater, @NonNull View root, @NonNull EpgAction action,
                                   @IdRes int rowViewId, @IdRes int optionContainerViewId) {

        TextView rowView         = root.findViewById(rowViewId);
        LinearLayout columnLayout = root.findViewById(optionContainerViewId);
        ViewRegistry viewRegistry = new ViewRegistry(action, rowView, columnLayout);
        epgRows.put(action, viewRegistry);

        View rowViewFinal = viewRegistry.emptyLabel;
        rowViewFinal.setOnClickListener(new ApplyClickListener(this, viewRegistry, 4));
        rowViewFinal.setOnKeyListener(new KeyWrapperListener(this, viewRegistry, 10));

        // Clearing the column and the map lets a repeated call start empty, with None again as the
        // first child.
        columnLayout.removeAllViews();
        viewRegistry.viewsByType.clear();
        viewRegistry.explicitFocus = null;


        View noneOption = inflater.inflate(R.layout.item_remote_mapping_option, columnLayout, false);
        noneOption.setFocusable(true);
        noneOption.setClickable(true);
        setNoneOption(noneOption);
        boolean noneFirst = columnLayout.getChildCount() == 0;
        columnLayout.addView(noneOption);
        noneOption.setOnClickListener(new MultiActionClickListener(this, viewRegistry, null, 7));
        noneOption.setOnKeyListener(new OptionKeyListener(this, viewRegistry, null, noneFirst, 1));

        // noneFirst is true after the clear, so only the None option gets up-focus to the row
        // title.
        if (noneFirst) noneOption.setNextFocusUpId(rowViewFinal.getId());
        viewRegistry.explicitFocus = noneOption;

        for (KeyCode code : KeyCode.values()) {
            View option = inflater.inflate(R.layout.item_remote_mapping_option, columnLayout, false);
            option.setTag(code);
            option.setFocusable(true);
            option.setClickable(true);

            View       colorSwatch = option.findViewById(R.id.remoteOptionColorIndicator);
            TextView   label    = option.findViewById(R.id.remoteOptionLabel);
            ViewCompat.setBackgroundTintList(colorSwatch, ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), code.colorRes)));
            label.setText(code.labelRes);
            option.setContentDescription(getString(code.labelRes));

            boolean isFirst = columnLayout.getChildCount() == 0;
            columnLayout.addView(option);
            option.setOnClickListener(new MultiActionClickListener(this, viewRegistry, code, 7));
            option.setOnKeyListener(new OptionKeyListener(this, viewRegistry, code, isFirst, 1));
            if (isFirst) option.setNextFocusUpId(rowViewFinal.getId());

            viewRegistry.viewsByType.put(code, option);
        }

        updateEpgRow(viewRegistry);
        return viewRegistry;
    }

    /**
     * Styles an option as None with the neutral colour swatch and label. It sets no tag, which
     * keeps it apart from the key options.
     */
    public final void setNoneOption(@NonNull View option) {
        View       colorSwatch = option.findViewById(R.id.remoteOptionColorIndicator);
        TextView   label    = option.findViewById(R.id.remoteOptionLabel);
        ViewCompat.setBackgroundTintList(colorSwatch, ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.remote_button_none)));
        label.setText(R.string.remote_mapping_option_none);
        option.setContentDescription(getString(R.string.remote_mapping_option_none));
    }

    /**
     * Builds a row title. For a mapped key it starts with "⬤ ", coloured only over the first
     * character, then adds the label and " ▲" when expanded or " ▼" when closed. For example, an
     * unassigned closed row shows the None text followed by " ▼" with no dot.
     */
    @NonNull
    public final SpannableStringBuilder buildRowTitle(boolean expanded,
                                                 @Nullable KeyCode code,
                                                 @NonNull String actionLabel) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (code != null) {
            int color = ContextCompat.getColor(requireContext(), code.colorRes);
            sb.append('\u2B24'); // ⬤
            sb.setSpan(new ForegroundColorSpan(color),
                    0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(' ');
        }
        sb.append(actionLabel);
        sb.append(expanded ? " \u25B2" : " \u25BC");
        return sb;
    }

    /**
     * Rebuilds a player row's options: None first, then one option per KeyAction, each stored in
     * stateMap under its action. As in buildOptionsFor, only the None option links up to the row
     * title.
     */
    private void buildPlayerOptionsFor(@NonNull LayoutInflater inflater,
                                       @NonNull LinearLayout container,
                                       @NonNull PlayerKeyRow state,
                                       @NonNull KeyCommand role) {
        container.removeAllViews();
        state.stateMap.clear();
        state.view = null;

        View noneOption = inflater.inflate(R.layout.item_player_key_option, container, false);
        noneOption.setFocusable(true);
        noneOption.setClickable(true);
        bindPlayerOptionNone(noneOption);
        boolean first = container.getChildCount() == 0;
        container.addView(noneOption);
        noneOption.setOnClickListener(new MultiActionClickListener(this, state, null, 8));
        noneOption.setOnKeyListener(new OptionKeyListener(this, state, null, first, 2));
        if (first) noneOption.setNextFocusUpId(state.title.getId());
        state.view = noneOption;

        for (KeyAction code : KeyAction.values()) {
            View row = inflater.inflate(R.layout.item_player_key_option, container, false);
            row.setTag(code);
            row.setFocusable(true);
            row.setClickable(true);

            ImageView iconView = row.findViewById(R.id.playerKeyOptionIcon);
            TextView   labelView = row.findViewById(R.id.playerKeyOptionLabel);

            // Directional actions get their d-pad arrow, everything else the remote glyph.
            int iconRes = switch (code.ordinal()) {
                // Icons are picked by ordinal, so reordering the KeyAction constants changes which
                // arrow each action shows.
                case 0, 6 -> R.drawable.ic_dpad_left;
                case 1, 7 -> R.drawable.ic_dpad_right;
                case 2, 8 -> R.drawable.ic_dpad_down;
                case 3, 9 -> R.drawable.ic_dpad_up;
                default -> R.drawable.ic_remote_control;
            };
            iconView.setImageResource(iconRes);

            // Clearing the tint shows the drawable's own colours. Only the None option gets the
            // neutral tint.
            iconView.setImageTintList(null);

            // Apply the configured gap between icon and label only when it differs.
            android.view.ViewGroup.MarginLayoutParams iconLp =
                    (android.view.ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
            // setLayoutParams requests a new layout, so it is called only when the margin from the
            // resources differs from the current one.
            int newEnd = getResources().getDimensionPixelSize(
                    R.dimen.remote_mapping_player_option_icon_spacing);
            if (iconLp.getMarginEnd() != newEnd) {
                iconLp.setMarginEnd(newEnd);
                iconView.setLayoutParams(iconLp);
            }

            ((LinearLayout) row).setGravity(Gravity.CENTER_VERTICAL);
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(code.labelRes);
            row.setContentDescription(getString(code.labelRes));

            // As with the other option lists, None was added first, so isFirst is false for each
            // action row here.
            boolean isFirst = container.getChildCount() == 0;
            container.addView(row);
            row.setOnClickListener(new MultiActionClickListener(this, state, code, 8));
            row.setOnKeyListener(new OptionKeyListener(this, state, code, isFirst, 2));
            if (isFirst) row.setNextFocusUpId(state.title.getId());

            state.stateMap.put(code, row);
        }

        updatePlayerRow(state);
    }

    /**
     * Styles the player row's None option. It uses the same layout as the action options, but
     * shows the remote-control glyph tinted with the neutral colour.
     */
    private void bindPlayerOptionNone(@NonNull View option) {
        ImageView  iconView  = option.findViewById(R.id.playerKeyOptionIcon);
        TextView   labelView = option.findViewById(R.id.playerKeyOptionLabel);
        // 'None' is vertically centered and shows the remote-control glyph in
        // the neutral colour next to its label.
        ((android.widget.LinearLayout) option).setGravity(Gravity.CENTER_VERTICAL);
        iconView.setImageResource(R.drawable.ic_remote_control);
        iconView.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.remote_button_none)));
        labelView.setVisibility(View.VISIBLE);
        labelView.setText(R.string.remote_mapping_option_none);
        option.setContentDescription(getString(R.string.remote_mapping_option_none));
    }
}
