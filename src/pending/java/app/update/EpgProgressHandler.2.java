// Part 2 of app.update.EpgProgressHandler (src/main/java/app/update/EpgProgressHandler.java), kept pending:
// its second role, the ChannelCallback that scrolls a SectionGroupViewHolder back to a position (kind
// SECTION_GROUP_SCROLL), which needs app.ui.ChannelCallback, SectionGroupViewHolder and SourceKey. Move these
// members (and `implements ChannelCallback`) into EpgProgressHandler.java once they compile.
package app.update;

import app.ui.ChannelCallback;
import app.ui.SectionGroupViewHolder;
import app.ui.SourceKey;

class EpgProgressHandler implements ChannelCallback {
    /**
     * This form always sets kind to SECTION_GROUP_SCROLL. total is the expected item count and
     * fallback is the position to scroll to.
     */
    public EpgProgressHandler(SectionGroupViewHolder owner, SourceKey target, int total, int fallback) {
        this.kind = SECTION_GROUP_SCROLL;
        this.owner = owner;
        this.target = target;
        this.fallback = fallback;
        this.total = total;
    }

    @Override public void apply(SectionGroupViewHolder self) {
        SectionGroupViewHolder epg = (SectionGroupViewHolder) owner;
        SourceKey epgToken = (SourceKey) target;
        // Scroll only if the adapter still shows the same source with the same item count.
        // Otherwise the list has changed since this callback was made, and the position may no
        // longer match.
        if (epg.adapter.sourceKeyId == epgToken.id && epg.adapter.itemCount == total) {
            self.scrollToItem(fallback, total);
        }
    }

}
