package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

// === AUTO-RÉPÉTITION DPAD (appui long sur les flèches) ===

	/**
	 * Contrôleur de répétition des touches D-pad haut/bas pour les listes.
	 * Gère le déclenchement de la répétition automatique après un appui long
	 * et l'arrêt de la répétition sur relâchement ou en bord de liste.
	 */
public final class KeyRepeatScroller implements Runnable {
		public final VideoPlayerActivity_TV activity;
		public final Handler handler;
		public final RecyclerView recyclerView;
		public int keyCode;
		/**
		 * True from the first long-press step until stopRepeat; run does nothing once it is false.
		 */
		public boolean repeating = false;

		public KeyRepeatScroller(VideoPlayerActivity_TV activity, RecyclerView rv) {
			this.activity = activity;
			this.handler = new Handler(Looper.getMainLooper());
			this.keyCode = 0;
			this.recyclerView = rv;
		}
		
		/** @return true si l'événement doit être consommé (non propagé) */
		public final boolean handleKeyEvent(int keyCode, KeyEvent event) {
			// Ne gérer que les flèches verticales
			if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
				// Any other key, a cancelled event or a key release ends the repetition.
				stopRepeat();
				return false;
			}
			if (recyclerView == null) {
				stopRepeat();
				return false;
			}
			if (event.isCanceled()) {
				stopRepeat();
				return false;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				stopRepeat();
				return false;  // laisser ACTION_UP se propager
			}
			// While repeating, further key-down events are consumed so the posted loop alone moves
			// the focus.
			if (repeating) {
				// Déjà en répétition : consommer les événements supplémentaires
				return event.getAction() == KeyEvent.ACTION_DOWN;
			}
			// Seuil pour déclencher la répétition (ms)
			long holdDuration = event.getEventTime() - event.getDownTime();
			// Example: a key held 600 ms since its down time starts the loop; at 450 ms the event
			// propagates normally.
			if (holdDuration < 500L) {
				return false;  // pression courte : propager normalement
			}
			// Pression longue : déclencher la répétition
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.keyCode = keyCode;
				if (!repeating) {
					repeating = true;
					// Removing first keeps at most one run queued.
					handler.removeCallbacks(this);
					handler.post(this);
				}
				return true;  // consommer l'événement
			}
			return false;
		}
		
		public final void stopRepeat() {
			repeating = false;
			handler.removeCallbacks(this);
		}
		
		@Override
		public void run() {
			if (!repeating || recyclerView == null) return;
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
boolean shouldStop = false;

if (adapter == null) {
	shouldStop = true;
} else {
	int itemCount = adapter.getItemCount();
	// An empty or single-item list has nowhere to scroll.
	if (itemCount <= 1) {
		shouldStop = true;
	} else {
		// Vérifier si on est au bord de la liste (haut ou bas)
		View focused = recyclerView.findFocus();
		View itemView = (focused != null) ? recyclerView.findContainingItemView(focused) : null;
		int currentPos = (itemView != null) ? recyclerView.getChildAdapterPosition(itemView) : -1;
boolean atBoundary = false;
		// If the focused row's position is unknown, it is not treated as an edge and stepping
		// continues.
		if (currentPos != -1) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				atBoundary = currentPos <= 0;
			} else {
				atBoundary = keyCode != KeyEvent.KEYCODE_DPAD_DOWN || currentPos >= itemCount - 1;
			}
		}

		if (atBoundary) {
			shouldStop = true;
		} else {
			VideoPlayerActivity_TV.handleVerticalKey(recyclerView, keyCode);
			// One step every 110 ms, about nine per second, until release or an edge of the list.
			handler.postDelayed(this, 110L);
		}
	}
}

if (shouldStop) {
	stopRepeat();
}
		}
	}
