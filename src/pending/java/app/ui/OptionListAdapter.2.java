// Parked part of app.ui.OptionListAdapter: mode 0 (the search-filter option list), whose click target
// SearchFilterClickListener is not in the build yet, verbatim.

// in: class body of OptionListAdapter

    public OptionListAdapter(PreferencesFragment activity, String[] labels, String[] values,
                      String selectedValue, SharedPreferences entries,
                      TextView packageManager, androidx.appcompat.app.AlertDialog payload) {
        // Mode 0 selects the search-filter branch of onBindViewHolder. labels and values are
        // parallel arrays read at the same position.
        this.mode = 0;
        this.host = activity;
        this.labels = labels;
        this.values = values;
        this.selectedValue = selectedValue;
        this.entries = entries;
        this.packageManager = packageManager;
        this.payload = payload;
    }

// in: onBindViewHolder, switch (mode) (SearchFilterClickListener waits in src/pending)
            case 0:
                tvLabel = holder.itemView.findViewById(R.id.tvLabel);
                tvLabel.setText(((String[]) this.labels)[position]);
                String[] values = (String[]) this.values;
                /**
                 * A row counts as checked when its value equals selectedValue. For example, values
                 * {"a","b"} with selectedValue "b" marks only row 1. A null selectedValue marks no
                 * row.
                 */
                checkMode = values[position].equals((String) this.selectedValue) ? 1 : 0;
                if (checkMode != 0) {
                    // The check icon goes in the right-hand drawable slot, index 2 of left, top,
                    // right, bottom, and is tinted with the accent colour.
                    tvLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
                    tvLabel.getCompoundDrawables()[2].setTint(((PreferencesFragment) this.host).getResources().getColor(R.color.colorAccent));
                } else {
                    // Unchecked rows clear their drawables, so a recycled row that was checked
                    // before does not keep the icon.
                    tvLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                holder.itemView.setOnClickListener(new SearchFilterClickListener(this, values, position, (SharedPreferences) this.entries, (TextView) this.packageManager, (androidx.appcompat.app.AlertDialog) this.payload));
                /**
                 * The checked row takes focus, so the list opens on the current choice.
                 */
                if (checkMode != 0) {
                    holder.itemView.requestFocus();
                }
                return;
