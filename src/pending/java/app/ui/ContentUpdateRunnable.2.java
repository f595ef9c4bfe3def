// Parked part of app.ui.ContentUpdateRunnable: members whose targets are not in the build yet, verbatim.

// in: class body of ContentUpdateRunnable

    public ContentUpdateRunnable(GlobalSearchActivity globalSearchActivity, long j, String str, String str2, int i, String str3) {
        // This constructor always sets mode to 0.
        mode = 0;
        host = globalSearchActivity;
        groupId = j;
        payload = str;
        extra = str2;
        position = i;
        database = str3;
    }

// in: class body of ContentUpdateRunnable
            case 0:
                long j = this.groupId;
                int i = GlobalSearchActivity.UNSET_MODE;
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) activity;
                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    long d = SessionManager2.getInstance(globalSearchActivity).getPlaylistId();
                    long ID = SessionManager2.getInstance(globalSearchActivity).getProfileId();
                    // Without an active playlist (id -1) nothing is saved, and
                    // GlobalSearchUiRunnable kind 2 is posted to the UI thread.
                    if (d == -1) {
                        globalSearchActivity.runOnUiThread(new GlobalSearchUiRunnable(globalSearchActivity, 2));
                        return;
                    }
                    // saveSelection gets the current time as its timestamp. Its result goes to
                    // PlaylistResultConsumer kind 0 for this groupId. A failed stage goes to
                    // SearchFailureHandler.
                    globalSearchActivity.searchManager.saveSelection(j, ID, d, (String) snapshot, (String) extraData, position, currentTimeMillis, (String) database).thenAccept(new PlaylistResultConsumer(globalSearchActivity, j, 0)).exceptionally(new SearchFailureHandler(globalSearchActivity, j));
                    return;
                } catch (Exception e) {
                    // A thrown exception, for example from the session lookups, is passed to
                    // SearchErrorRunnable kind 1, which is posted to the UI thread.
                    globalSearchActivity.runOnUiThread(new SearchErrorRunnable(globalSearchActivity, e, 1));
                    return;
                }
