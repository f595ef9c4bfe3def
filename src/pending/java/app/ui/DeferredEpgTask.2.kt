// Parked part of app.ui.DeferredEpgTask: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of DeferredEpgTask when its target compiles.

// in: override fun run() {
            1 -> {
                // The target is cast to the TV player activity, and everything below is skipped
                // once that activity is finishing or destroyed, so no views or handlers of a
                // closing screen are touched.
                val activity = target as VideoPlayerActivity_TV
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // The channel may be null. A null channel takes the else branch below (a
                    // warning and a visibility change) and skips the logo, the panel updates and
                    // the history scheduling.
                    val channel = argument as ChaineTVEntity?
                    val programTitle: String?
                    activity.setCurrentChannel(channel)
                    val text = channel?.let {
                        VideoPlayerActivity_TV.channelLabelOf(it)
                    }
                    // The label comes from channelLabelOf when there is a channel and it yields
                    // non-empty text, and from channelArg otherwise. For example, a null channel
                    // with channelArg "News" shows "News". If both are empty, the text view keeps
                    // its previous text.
                    val channelLabel = if (text.isNullOrEmpty()) channelArg as String? else text
                    val textView = activity.errorTextView
                    if (textView != null && !channelLabel.isNullOrEmpty()) {
                        textView.text = channelLabel
                    }
                    val program = extra as EPGEntity?
                    val title = program?.title
                    // A non-null title always wins, even an empty one. For example, a title of ""
                    // keeps fallback unused, and the isNullOrEmpty check below then leaves the
                    // description view unchanged.
                    if (title != null) {
                        programTitle = title
                    } else {
                        programTitle = fallback as String?
                    }
                    val programTextView = activity.descriptionView2
                    if (programTextView != null && !programTitle.isNullOrEmpty()) {
                        programTextView.text = programTitle
                    }
                    val imageView = activity.channelLogo
                    // The logo is loaded only when the view, the channel and its logo URL are all
                    // present. Otherwise the image view keeps whatever it showed before.
                    if (imageView != null && channel != null && channel.logoUrl != null) {
                        Glide.with(imageView)
                            .load(channel.logoUrl)
                            .f(R.drawable.ic_channels)
                            .into(activity.channelLogo)
                    }
                    // With a channel, the panels are refreshed, the guide scrolls to it, and its
                    // EPG is loaded for the activity's currently selected date. The channel
                    // adapter then receives the channel.
                    if (channel != null) {
                        activity.updateChannelPanels(channel)
                        activity.scrollToDate(channel)
                        activity.loadEpgFor(channel, activity.selectedDate)
                        val channelAdapter = activity.channelAdapter5
                        if (channelAdapter != null) {
                            channelAdapter.channel = channel
                        }
                    } else {
                        // With no channel, lookupId is logged and the subtitle view is shown,
                        // while the category list and channel grid are hidden instead of being
                        // refreshed.
                        Log.w(
                            "VideoPlayerActivity_TV",
                            "Channel entity not found for initial load (lookupId: " +
                                lookupId as String? +
                                "). Panels not fully updated."
                        )
                        activity.subtitleTextView?.visibility = View.VISIBLE
                        activity.categoryListView?.visibility = View.GONE
                        activity.channelGridView?.visibility = View.GONE
                    }
                    if (channel != null) {
                        // The channel is recorded together with the current wall-clock time, and
                        // then read back for the history step below.
                        activity.currentChannel2 = channel
                        activity.lastPlaybackTime = System.currentTimeMillis()
                        val channelEntity = activity.currentChannel2
                        // History scheduling needs a category adapter and a channel with a
                        // non-empty tvgId. A missing or empty tvgId is only logged.
                        if (channelEntity != null && activity.categoryAdapter != null) {
                            val tvgId = channelEntity.tvgId
                            if (tvgId.isNullOrEmpty()) {
                                Log.w(
                                    "VideoPlayerActivity_TV",
                                    "Chaîne '" +
                                        VideoPlayerActivity_TV.channelLabelOf(activity.currentChannel) +
                                        "' n'a pas de tvgId valide. Historique différé ignoré."
                                )
                            } else {
                                // Any pending hideOsdTask is removed before a new one is posted.
                                // This keeps at most one such task queued on bufferingHandler, so
                                // each channel change restarts the wait from zero.
                                activity.hideOsdTask?.let {
                                    activity.bufferingHandler.removeCallbacks(it)
                                }
                                activity.hideOsdTask = ChannelSwitchTask(
                                    activity,
                                    activity.currentChannel2,
                                    2
                                )
                                // The new task runs after getHistoryWatchThreshold() milliseconds,
                                // and only if it is not removed first by a later channel change.
                                activity.bufferingHandler.postDelayed(
                                    activity.hideOsdTask!!,
                                    activity.getHistoryWatchThreshold()
                                )
                            }
                        }
                    }
                }
            }
            // Saves a new playlist and reports the result

// in: class body of DeferredEpgTask
            // Moves focus up to the EPG header once the grid is scrolled to its top
            0 -> {
                val fragment = argument as EpgFragment
                // This only acts when the grid cannot scroll up any further, meaning it is at its
                // top. While the grid can still scroll, the key is left alone.
                if (!(target as ProgramGuideGridView).canScrollVertically(-1)) {
                    // Both header buttons are looked up in the fragment's view, and each is null
                    // if the view or the button is absent.
                    val header = fragment.view
                        ?.findViewById<Button>(ResourceIds.programguide_jump_to_live)
                    val channelGroups = fragment.view
                        ?.findViewById<Button>(ResourceIds.programguide_fullscreen_button)
                    val targetOrNull = EpgFragment.findUpFocusTarget(
                        channelArg as View,
                        extra as View,
                        lookupId as Button,
                        header,
                        channelGroups
                    )
                    // If findUpFocusTarget returns null, focus goes to the fallback view instead.
                    // The label string is passed along to focusWithLabel.
                    EpgFragment.focusWithLabel(
                        fragment,
                        targetOrNull ?: fallback as View,
                        "EPG_UP_toHeader(deferred)"
                    )
                }
            }
