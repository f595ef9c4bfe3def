// Parked part of app.onboarding.OnboardingTaskRunner: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of OnboardingTaskRunner when its target compiles.

// in: class body of OnboardingTaskRunner
    /**
     * After an import: a stopped or failed one goes back to the connection menu. On the first run the
     * default profile is named (name and avatar) before the playlist; otherwise only the playlist is named.
     */
    private fun finishImport(task: LoadM3UTask, playlist: PlaylistEntity?, result: Boolean?) {
        val activity = task.activity
        if (task.cancelled || result != true || playlist == null) {
            activity.resetQrListener()
            activity.showConnectionMenu()
            return
        }
        if (activity.isAdditionalPlaylist || activity.userId != -1L) {
            activity.showRenamePlaylistDialog(playlist, false, activity.isAdditionalPlaylist, activity.isAdditionalPlaylist)
            return
        }
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.fragment_add_edit_profile, null)
        val nameField = dialogView.findViewById<TextInputEditText>(R.id.etProfileName)
        val nameLayout = dialogView.findViewById<TextInputLayout>(R.id.tilProfileName)
        val avatars = dialogView.findViewById<RecyclerView>(R.id.rvAvatars)
        val dialog = AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).create()
        activity.selectedAvatarResId = AVATARS[0]
        avatars.layoutManager = GridLayoutManager(activity, 6)
        avatars.adapter = ListSelectionAdapter(ArrayList(AVATARS.toList()), AppIntroCallback(activity, 0))
        dialogView.findViewById<Button>(R.id.btnSaveProfile).setOnClickListener(
            ProfileSaveClickListener(activity, nameField, nameLayout, task.userId, dialog, playlist, false, false, false))
        dialogView.findViewById<Button>(R.id.btnCancelProfile).setOnClickListener {
            DialogDismissTask(activity, dialog, playlist, false, false, false).run()
        }
        activity.firstSetupDialog = dialog
        dialog.show()
        nameField.requestFocus()
    }

