// Parked part of app.ui.FavoritesTask: members whose targets are not in the build yet, verbatim.

// in: class body of FavoritesTask
            case 1:
                GroupListFragment fragment = (GroupListFragment) target;
                long token = time;
                boolean found = false;
                try {
                    // found is true only when updateGroupName returns. Any exception is swallowed
                    // and reported as false.
                    fragment.database.getGroupDao().updateCategoryName(token, (String) payload);
                    found = true;
                } catch (Exception ignored) {
                }
                // The result is dropped when the fragment is no longer attached or has no
                // activity.
                if (fragment.isAdded() && fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new DeferredFragmentUpdate(fragment, found, position, (String) payload));
                }
                return;
