/*
 * Draws an audiogram on a Compose Canvas. It first draws a horizontal grid line every 20% of loss
 * with numeric labels, then a vertical line and label for each channel, then each ear's thresholds
 * as markers joined by lines. The local xPos and yPos map a channel index and a loss percentage
 * into the plot rectangle, and drawEar uses both for each ear. The right ear is drawn first, so
 * where points coincide the left ear's crosses sit on top of the circles.
 */
package ru.rentezo.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.rentezo.app.fitting.Hearing
import ru.rentezo.app.fitting.Params

/**
 * Правая (красная) — кружки, левая (синяя) — крестики; ось Y =
 * потеря слуха 0–100% (0 вверху = норма, 100% внизу),
 * ось X — каналы.
 */
@Composable
fun AudiogramView(hearing: Hearing, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val grid = MaterialTheme.colorScheme.outlineVariant
    val label = MaterialTheme.colorScheme.onSurfaceVariant
    val rightColor = Color(0xFFD32F2F)
    val leftColor = Color(0xFF1976D2)

    Canvas(
        modifier
            .fillMaxWidth()
            .height(260.dp)
            .padding(top = 8.dp, bottom = 8.dp),
    ) {
        val plotLeft = 46.dp.toPx()
        val plotRight = 16.dp.toPx()
        val plotTop = 14.dp.toPx()
        // нижняя граница области графика (под ней — подписи каналов)
        val plotBottom = size.height - 26.dp.toPx()
        val width = size.width - plotLeft - plotRight

        // Channels are spaced at width/6 apart, so index 3 lands at plotLeft + width/2 and index 6
        // on the right plot edge.
        fun xPos(i: Int): Float = plotLeft + width * i / 6f
        // Loss is clamped to 0–100 before scaling. For example, 50 lands halfway between plotTop
        // and plotBottom, and out-of-range values pin to the top or bottom edge.
        fun yPos(loss: Float): Float = plotTop + (plotBottom - plotTop) * (loss / 100f).coerceIn(0f, 1f)

        // сетка по Y каждые 20% потери
        for (loss in 0..100 step 20) {
            val y = yPos(loss.toFloat())
            // The line runs from plotLeft to the full canvas width, through the plotRight margin.
            drawLine(grid, Offset(plotLeft, y), Offset(size.width, y), strokeWidth = 0.5.dp.toPx())
            // The label is placed at x 0 in the left margin and lifted 8dp so its text sits just
            // above its grid line.
            drawLabel(measurer, "$loss", 0f, y - 8.dp.toPx(), label)
        }
        // подписи каналов по X
        for (i in 0 until Params.BANDS) {
            val x = xPos(i)
            drawLine(grid, Offset(x, plotTop), Offset(x, plotBottom), strokeWidth = 0.5.dp.toPx())
            // The label is shifted 10dp left of the channel line and placed 4dp below the plot
            // bottom, in the strip reserved for channel labels.
            drawLabel(measurer, Params.CENTER_LABELS[i], x - 10.dp.toPx(), plotBottom + 4.dp.toPx(), label)
        }

        fun drawEar(thr: List<Float?>, color: Color, cross: Boolean) {
            val r = 6.dp.toPx()
            val w = 2.dp.toPx()
            // prev keeps the last drawn point so each marker is joined to the one before it.
            var prev: Offset? = null
            for (i in 0 until thr.size) {
                // A null threshold is skipped without resetting prev, so the connecting line
                // bridges the gap to the next measured channel.
                val v = thr[i] ?: continue
                val p = Offset(xPos(i), yPos(v))
                prev?.let { drawLine(color, it, p, strokeWidth = w) }
                prev = p
                if (cross) {
                    drawLine(color, Offset(p.x - r, p.y - r), Offset(p.x + r, p.y + r), strokeWidth = w)
                    drawLine(color, Offset(p.x + r, p.y - r), Offset(p.x - r, p.y + r), strokeWidth = w)
                } else {
                    drawCircle(color, r, p, style = Stroke(width = w))
                }
            }
        }
        drawEar(hearing.right.thresholds, rightColor, cross = false)
        drawEar(hearing.left.thresholds, leftColor, cross = true)
    }
}

/**
 * Text is positioned by its top-left corner, which is why callers offset x and y to place labels
 * beside grid lines.
 */
private fun DrawScope.drawLabel(
    measurer: TextMeasurer,
    text: String,
    x: Float,
    y: Float,
    color: Color,
) {
    drawText(
        measurer,
        text,
        topLeft = Offset(x, y),
        style = TextStyle(color = color, fontSize = 12.sp),
    )
}
