// Parked part of app.ui.DialogDismissListener2: members whose targets are not in the build yet, verbatim.

// in: class body of DialogDismissListener2
            case 0:
                ChannelVisibilityListFragment channelVisibilityListFragment = (ChannelVisibilityListFragment) this.target;
                channelVisibilityListFragment.hideKeyboard((TextInputEditText) this.callback);
                channelVisibilityListFragment.refreshList();
                break;
            case 1:
                ((GroupListFragment) this.target).hideKeyboard((TextInputEditText) this.callback);
                break;

// in: class body of DialogDismissListener2
                break;
            default:
                TextFieldUtils.hideKeyboard((EditText) this.target);
                TextFieldUtils.hideKeyboard((EditText) this.callback);
