/*
 * Bundles a Media3 track group, a support list and a Format into one object whose final fields are
 * set once in the constructor.
 */
package app.ui;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import com.google.common.collect.ImmutableList;

public final class TrackInfo {

		public final Tracks.Group group;
		public final ImmutableList support;
		public final Format format;
		public TrackInfo(Tracks.Group group, ImmutableList support, Format format) {
			this.group = group;
			this.support = support;
			this.format = format;
		}
	}
