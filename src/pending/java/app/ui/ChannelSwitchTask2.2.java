// Parked part of app.ui.ChannelSwitchTask2: members whose targets are not in the build yet, verbatim.

// in: class body of ChannelSwitchTask2
                return;
            case 2:
                int i10 = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS;
                videoPlayerActivity_TV.applyGroup(groupId);
                videoPlayerActivity_TV.pendingTimeoutTask = null;
