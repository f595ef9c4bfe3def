// Parked part of app.ui.LongClickHandler: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of LongClickHandler when its target compiles.
import helper.DateFormatter;
import theme.ThemedContext;

// in: public final boolean onLongClick(View view) { switch (this.mode)
            case 0: {
                // Mode 0: the owner is a channel row holder whose adapter host is the
                // channel-visibility list. If there is no host, the press is still consumed.
                ChannelViewHolder3 channelViewHolder3 = (ChannelViewHolder3) this.owner;
                ChannelVisibilityListFragment channelVisibilityListFragment = (ChannelVisibilityListFragment) channelViewHolder3.adapter.host;
                if (channelVisibilityListFragment == null) {
                    return true;
                }
                // The binding position can be -1 or stale after the list changes, so it is checked
                // against the fragment's channel list before use.
                int bindingAdapterPosition = channelViewHolder3.getBindingAdapterPosition();
                if (bindingAdapterPosition >= 0 && bindingAdapterPosition < channelVisibilityListFragment.channels.size()) {
                    // Without premium, renaming is refused. A hint is shown in the management
                    // fragment and its view is marked activated, when that fragment and view
                    // exist.
                    if (!channelVisibilityListFragment.hasPremium()) {
                        ChannelVisibilityManagementFragment channelVisibilityManagementFragment = channelVisibilityListFragment.managementFragment;
                        if (channelVisibilityManagementFragment != null) {
                            channelVisibilityManagementFragment.showHint(R.string.help_channel_visibility_premium);
                            View view2 = channelVisibilityManagementFragment.hintView;
                            if (view2 != null) {
                                view2.setActivated(true);
                            }
                        }
                    } else {
                        ChannelVisibilityUpdate channelVisibilityUpdate = (ChannelVisibilityUpdate) channelVisibilityListFragment.channels.get(bindingAdapterPosition);
                        // The dialog is built on a context themed with AppTheme, so its inflated
                        // input layout and buttons use that style.
                        ThemedContext themedContext = new ThemedContext(channelVisibilityListFragment.requireContext(), R.style.AppTheme);
                        View inflate = LayoutInflater.from(themedContext).inflate(R.layout.dialog_custom_group_text_input, null);
                        TextInputLayout textInputLayout = (TextInputLayout) inflate.findViewById(R.id.dialogInputLayout);
                        TextInputEditText textInputEditText = (TextInputEditText) inflate.findViewById(R.id.dialogInputEditText);
                        if (textInputLayout != null) {
                            textInputLayout.setHint(channelVisibilityListFragment.getString(R.string.custom_groups_dialog_name_hint));
                        }
                        if (textInputEditText != null) {
                            textInputEditText.setText(channelVisibilityUpdate.name);
                            // Places the cursor after the prefilled name so that typing appends to
                            // it.
                            if (textInputEditText.getText() != null) {
                                textInputEditText.setSelection(textInputEditText.getText().length());
                            }
                        }
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themedContext);
                        alertDialogBuilder.setTitle(R.string.dialog_rename_channel);
                        // The positive button gets no listener here. Instead, the created dialog
                        // and a DialogShowListener holding the field, channel and position are
                        // handed to DateFormatter.bindDialog.
                        AlertDialog.Builder positiveButton = alertDialogBuilder.setView(inflate).setNegativeButton(R.string.text_annuler, new androidx.media3.ui.o_2(channelVisibilityListFragment, textInputEditText, 1)).setPositiveButton(R.string.btn_renommer, null);
                        DialogShowListener dialogShowListener = new DialogShowListener(channelVisibilityListFragment, textInputEditText, channelVisibilityUpdate, bindingAdapterPosition, 0);
                        AlertDialog create = positiveButton.create();
                        DateFormatter.bindDialog(create, dialogShowListener);
                        // Attached before show(), so it is in place however the dialog closes.
                        create.setOnDismissListener(new DialogDismissListener2(channelVisibilityListFragment, textInputEditText, 0));
                        create.show();
                    }
                }
                // Every path in this branch returns true, so the long press is consumed even when
                // nothing was shown.
                return true;
            }

// in: public final boolean onLongClick(View view) { switch (this.mode)
            default: {
                GroupViewHolder2 groupViewHolder2 = (GroupViewHolder2) this.owner;
                // Default branch: the owner is a group row holder. A position of -1 means the row
                // is no longer bound, so the press is ignored but still consumed.
                int bindingAdapterPosition = groupViewHolder2.getBindingAdapterPosition();
                if (bindingAdapterPosition != -1) {
                    // The holder's host fragment is cast to GroupListFragment, and the position is
                    // passed to its static handler.
                    GroupListFragment.onGroupLongClick((GroupListFragment) groupViewHolder2.host.fragment, bindingAdapterPosition);
                }
                return true;
            }
