package com.albevo.wave_iptv

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The guide grid: one row per channel (ProgramGuideAdapter), scrolled vertically. */
class ProgramGuideGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    init {
        layoutManager = LinearLayoutManager(context)
    }

    /** Rebinds every row from the guide's current data. */
    fun refresh(payload: Any?) {
        adapter?.notifyDataSetChanged()
    }

    companion object {
        @JvmField
        val TAG: String = ProgramGuideGridView::class.java.name
    }
}
