/*
 * Applies a string to a TextView when run, with mode choosing how. Mode 1 keeps at most the first
 * three comma-separated items, trimmed and rejoined with ", ". Modes 2 to 5 show the text as it
 * is. In modes 1 to 5 a null or empty string hides the view instead. Mode 0 and any unlisted value
 * set the text whatever it is, null included, and leave visibility alone.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

/**
 * Met à jour le texte et la visibilité d'un TextView
 */
public final class TextUpdater implements Runnable {
		
		public final TextView view;
		public final String text;
		public final int mode;
		
		public TextUpdater(TextView view, String text, int mode) {
			this.view = view;
			this.text = text;
			this.mode = mode;
		}

		/**
		 * Same fields as the other constructor, with the text and view arguments swapped.
		 */
		public TextUpdater(String text, TextView view, int mode) {
			this.mode = mode;
			this.text = text;
			this.view = view;
		}
		
		@Override
		public void run() {
			switch (mode) {
				case 1:
					if (text != null && !text.isEmpty()) {
						// Afficher au plus les trois premiers éléments
						String[] parts = text.split(",");
						// Example: "Drama, Comedy ,Action,Horror" becomes "Drama, Comedy, Action".
						// Empty items are kept, so "a,,b" becomes "a, , b".
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < Math.min(3, parts.length); i++) {
							if (i > 0) {
								builder.append(", ");
							}
							builder.append(parts[i].trim());
						}
						view.setText(builder.toString());
						view.setVisibility(View.VISIBLE);
					} else {
						// GONE removes the view from layout; the text it showed before is left in
						// place.
						view.setVisibility(View.GONE);
					}
					break;
				case 2:
					if (text != null && !text.isEmpty()) {
						view.setText(text);
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					break;
				case 3:
					if (text != null && !text.isEmpty()) {
						view.setText(text);
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					break;
				case 4:
					if (text != null && !text.isEmpty()) {
						view.setText(text);
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					break;
				case 5:
					if (text != null && !text.isEmpty()) {
						view.setText(text);
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					break;
				case 0:
				default:
					view.setText(text);
					break;
			}
		}
	}
