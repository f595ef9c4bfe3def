package app.ui;

import app.iptv.util.DateUtils;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;

import java.util.Objects;

/**
 * A favourite channel of the live player's favourites panel with the programme it is showing:
 * title, start and end (ms, 0 when unknown) and the percent watched, which the row's binding
 * writes back.
 */
public final class ChannelProgramState {
    public final ChaineTVEntity channel;
    /** The title shown when the guide has nothing for the channel ("information non disponible"). */
    public final String unavailableTitle;
    public String programTitle;
    public long startTime;
    public long endTime;
    public int progress;

    public ChannelProgramState(ChaineTVEntity channel, String unavailableTitle) {
        this.channel = channel;
        this.unavailableTitle = unavailableTitle;
        this.programTitle = unavailableTitle;
    }

    /** Takes the programme's title and times; null (no programme) puts back the unavailable title. */
    public void applyEpg(EPGEntity epg) {
        if (epg == null) {
            programTitle = unavailableTitle;
            startTime = 0;
            endTime = 0;
            progress = 0;
            return;
        }
        programTitle = epg.title != null ? epg.title : unavailableTitle;
        startTime = DateUtils.parseMillis(epg.start);
        endTime = DateUtils.parseMillis(epg.stop);
    }

    /** A copy the list differ can compare with the row it replaces. */
    public ChannelProgramState copy() {
        ChannelProgramState state = new ChannelProgramState(channel, unavailableTitle);
        state.programTitle = programTitle;
        state.startTime = startTime;
        state.endTime = endTime;
        state.progress = progress;
        return state;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ChannelProgramState)) return false;
        ChannelProgramState state = (ChannelProgramState) other;
        return (channel == null ? state.channel == null : state.channel != null && channel.id == state.channel.id)
                && Objects.equals(programTitle, state.programTitle)
                && startTime == state.startTime && endTime == state.endTime && progress == state.progress;
    }

    @Override
    public int hashCode() {
        return Objects.hash(channel != null ? channel.id : null, programTitle, startTime, endTime, progress);
    }
}
