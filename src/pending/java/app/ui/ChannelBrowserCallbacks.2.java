// Parked part of app.ui.ChannelBrowserCallbacks: members whose targets are not in the build yet, verbatim.

// in: class body of ChannelBrowserCallbacks
    public void onItemConfirmed() {
        int i = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        BrowserItem item = videoPlayerActivity_TV.getSelectedBrowserItem();
        // With no selected item, nothing is opened.
        if (item != null) {
            videoPlayerActivity_TV.openBrowserItem(item);
        }
    }

    public void onBrowserClosed() {
        int i = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
        this.activity.closeChannelBrowser();
    }
