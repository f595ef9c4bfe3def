/*
 * RecyclerView decoration that draws a pinned header above the list, copying the group name and
 * count from the section views of the item at f1's position. The header view is inflated once,
 * measured to the list width, and cached in stickyView. On later passes it is only rebound with
 * new text. On the first pass with a positive height, the list's top padding is raised to at least
 * the header height. When the next item's top enters the header's band, the header is shifted up
 * by the overlap. Nothing is drawn when groupData has no items, the layout manager is not a
 * LinearLayoutManager, or a needed view is missing.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;

public final class StickyHeaderDecoration extends androidx.recyclerview.widget.b1_2 {
    /**
     * Used only to check whether there are any items before drawing.
     */
    public final FavoriteLoadGuard groupData;
    public final Paint backgroundPaint;
    public View stickyView;
    /**
     * Stays -1 until the first pass that has a header view, then holds its measured height.
     */
    public int stickyHeight = -1;
    /**
     * Makes the padding adjustment happen at most once per decoration.
     */
    public boolean stickyLaidOut = false;

    public StickyHeaderDecoration(FavoriteLoadGuard favoriteLoadGuard) {
        this.groupData = favoriteLoadGuard;
        Paint paint = new Paint();
        this.backgroundPaint = paint;
        paint.setColor(-15066598);
    }

    @Override
    public final void c(Canvas canvas, RecyclerView recyclerView) {
        if (this.groupData.items.size() == 0) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstPosition = linearLayoutManager.f1();
        // -1 from f1 means there is no position to take the header text from.
        if (firstPosition == -1) {
            return;
        }
        View firstView = linearLayoutManager.s(firstPosition);
        if (firstView == null) {
            return;
        }
        TextView groupNameView = (TextView) firstView.findViewById(R.id.tvSectionGroupName);
        TextView groupCountView = (TextView) firstView.findViewById(R.id.tvSectionGroupCount);
        // If the item lacks either section view, the header is skipped for this pass and keeps its
        // previous text.
        if (groupNameView == null || groupCountView == null) {
            return;
        }
        String groupName = groupNameView.getText().toString();
        String groupCount = groupCountView.getText().toString();
        View currentSticky = this.stickyView;
        if (currentSticky == null) {
            // Inflated with the list as parent, but not attached, so it never joins the view
            // hierarchy and is only drawn by hand below.
            View headerView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.sticky_header_layout, recyclerView, false);
            TextView stickyNameView = (TextView) headerView.findViewById(R.id.tvStickyGroupName);
            TextView stickyCountView = (TextView) headerView.findViewById(R.id.tvStickyGroupCount);
            if (stickyNameView != null && stickyCountView != null) {
                stickyNameView.setText(groupName);
                stickyCountView.setText(groupCount);
            }
            // 1073741824 is MeasureSpec.EXACTLY and 0 is UNSPECIFIED. The width is fixed to the
            // list's width, and the height is whatever the content needs.
            headerView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            this.stickyView = headerView;
        } else {
            // The reused header is rebound but not re-measured, so its size stays as first
            // measured even when the text changes.
            TextView stickyNameView = (TextView) currentSticky.findViewById(R.id.tvStickyGroupName);
            TextView stickyCountView = (TextView) currentSticky.findViewById(R.id.tvStickyGroupCount);
            if (stickyNameView != null && stickyCountView != null) {
                stickyNameView.setText(groupName);
                stickyCountView.setText(groupCount);
            }
        }
        View sticky = this.stickyView;
        if (sticky == null) {
            return;
        }
        int measuredHeight = sticky.getMeasuredHeight();
        this.stickyHeight = measuredHeight;
        if (!this.stickyLaidOut && measuredHeight > 0) {
            // Padding is only ever raised, never lowered. For example, top padding 10 with a 48 px
            // header becomes 48, while padding 60 stays 60.
            if (recyclerView.getPaddingTop() < this.stickyHeight) {
                // With clipping off, items scrolled into the padding band still draw, and the
                // header is painted over them.
                recyclerView.setClipToPadding(false);
                recyclerView.setPadding(recyclerView.getPaddingLeft(), this.stickyHeight, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            }
            this.stickyLaidOut = true;
        }
        // Push the header up while the next item reaches it.
        View nextView = linearLayoutManager.s(firstPosition + 1);
        // The offset is zero or negative. For example, with a 48 px header and the next item's top
        // at 30, the offset is 30 - 48 = -18. The header then spans -18 to 30, so its bottom meets
        // the next item's top.
        int offset = 0;
        if (nextView != null) {
            int top = nextView.getTop();
            if (top < this.stickyHeight) {
                offset = top - this.stickyHeight;
            }
        }
        // The background band is drawn first at the same offset, so the header's area is opaque
        // even where its own views leave gaps.
        canvas.drawRect(0.0f, offset, recyclerView.getWidth(), offset + this.stickyHeight, this.backgroundPaint);
        // Save and restore keep the translation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save();
        canvas.translate(0.0f, offset);
        this.stickyView.draw(canvas);
        canvas.restore();
    }
}
