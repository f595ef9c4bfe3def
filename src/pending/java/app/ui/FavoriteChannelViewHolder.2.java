// Parked part of app.ui.FavoriteChannelViewHolder: members whose targets are not in the build yet, verbatim.

// in: class body of FavoriteChannelViewHolder
        view.setOnFocusChangeListener(new FocusChangeHandler(this, 8));
        view.setOnKeyListener(new KeyHandler(view, 7));

// in: class body of FavoriteChannelViewHolder
        itemView.setOnLongClickListener(new LongClickHandler(this, channelFavManager, chaineTVEntity, 0));
