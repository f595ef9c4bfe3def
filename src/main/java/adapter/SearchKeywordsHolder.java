/*
 * Shows the kept keywords as chips, followed by one trailing "clear all" chip, but only while at
 * least one keyword exists. Taps go to the two listeners registered through the setters. A long
 * press opens a delete dialog whose Delete button is handled by ActionClickListener3 with this
 * adapter and the keyword. The fields keywords, enabled and context are set from outside, and
 * context must be set before any long press because the dialog is built from it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;

import java.util.List;

/**
 * The kept search keywords, newest first, as a row of chips ending with "Clear all". A keyword
 * searches again, a long press offers to delete it; "Clear all" asks to forget them.
 */
public final class SearchKeywordsHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnKeywordClickListener {
        void onKeywordClick(String keyword);
    }

    public interface OnClearAllClickListener {
        void onClearAllClick();
    }

    public List<String> keywords;
    public boolean enabled;
    public Context context;
    public OnKeywordClickListener keywordClickListener;
    public OnClearAllClickListener clearAllClickListener;
    /** The open delete dialog of one keyword; its Delete button is ActionClickListener3 kind 12. */
    public android.app.AlertDialog dialog;

    public void setOnKeywordClickListener(OnKeywordClickListener listener) {
        this.keywordClickListener = listener;
    }

    public void setOnClearAllClickListener(OnClearAllClickListener listener) {
        this.clearAllClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so the clear-all chip never appears alone; 3
        // keywords give 4 rows, with position 3 as the clear-all chip.
        return keywords == null || keywords.isEmpty() ? 0 : keywords.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one view type, and onBindViewHolder casts the root to TextView, so the
        // layout's root must be a TextView.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_keyword, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView chip = (TextView) holder.itemView;
        chip.setEnabled(enabled);
        // The position equal to the list size is the extra trailing row.
        if (position == keywords.size()) {
            chip.setText(R.string.search_keywords_clear_all);
            // A recycled holder may still carry a keyword's long-press listener, so it is removed
            // here.
            chip.setOnLongClickListener(null);
            chip.setOnClickListener(v -> {
                if (clearAllClickListener != null) clearAllClickListener.onClearAllClick();
            });
            return;
        }
        // The keyword is read once per bind so the lambdas act on this row's text even after the
        // holder is reused.
        String keyword = keywords.get(position);
        chip.setText(keyword);
        chip.setOnClickListener(v -> {
            if (keywordClickListener != null) keywordClickListener.onKeywordClick(keyword);
        });
        chip.setOnLongClickListener(v -> {
            dialog = new android.app.AlertDialog.Builder(context).setTitle(keyword)
                    .setPositiveButton(R.string.btn_supprimer, null).setNegativeButton(R.string.text_annuler, null).show();
            // The button's listener is replaced after show(), because getButton returns null
            // before then; this also skips the automatic dismiss the builder's button would do.
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new app.ui.ActionClickListener3(this, keyword, 12));
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }
}
