package com.albevo.wave_iptv

import android.content.Context
import android.graphics.Canvas
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.ui.ProgramGuideSchedule
import com.myapp.wave.R

/** One programme cell of the guide grid: its title, as wide as its time on the axis. */
class ProgramGuideItemView(context: Context) : AppCompatTextView(context) {
    var schedule: ProgramGuideSchedule? = null

    init {
        isFocusable = true
        isClickable = true
        maxLines = 2
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(context.getColor(R.color.white))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setBackgroundResource(R.drawable.rect_item_focus_selector)
        val pad = (6 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
    }

    /** A programme that began before the row's visible start keeps its title in view. */
    override fun onDraw(canvas: Canvas) {
        val hidden = -left
        if (hidden > 0 && hidden < width) {
            canvas.save()
            canvas.translate(hidden.toFloat(), 0f)
            super.onDraw(canvas)
            canvas.restore()
        } else {
            super.onDraw(canvas)
        }
    }

    fun setValues(schedule: ProgramGuideSchedule, widthPx: Int) {
        this.schedule = schedule
        text = schedule.displayTitle ?: ""
        layoutParams = ViewGroup.LayoutParams(maxOf(widthPx, 1), ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
