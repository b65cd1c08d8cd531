package com.elmemex.cleaning.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A ring whose coloured arc shows a fraction from 0 to 1, such as the used part of the storage.
 */
class CircularProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6 * resources.displayMetrics.density
        color = Color.parseColor("#E0E0E0")
    }
    private val arc = Paint(track).apply {
        color = Color.parseColor("#2E7CF6")
        strokeCap = Paint.Cap.ROUND
    }
    private var progress = 0f

    fun setProgress(fraction: Float) {
        progress = fraction.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = track.strokeWidth
        canvas.drawArc(inset, inset, width - inset, height - inset, 0f, 360f, false, track)
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, 360f * progress, false, arc)
    }
}
