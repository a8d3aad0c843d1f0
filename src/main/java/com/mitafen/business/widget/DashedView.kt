/*
 * Draws one dashed line along the longer side of the view, with a stroke as thick as the shorter
 * side. Both constructors call initView, which reads color and dash and gap lengths from XML and
 * sets up the paint and the empty path. onLayout fills the path on the first sized layout, and
 * onDraw strokes it.
 */
package com.mitafen.business.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.mitafen.business.R
import org.jetbrains.anko.dip
import kotlin.math.min

/**
 * 虚线
 */
class DashedView : View {
    private lateinit var paint: Paint
    private var color:Int = Color.WHITE
    private lateinit var effect: DashPathEffect
    /**
     * initView always overwrites these dip-based defaults, and its own fallbacks are 2 and 1 raw
     * pixels.
     */
    private var dashedWidth:Float = context.dip(2).toFloat()
    private var dividerWidth:Float = context.dip(1).toFloat()
    private lateinit var path: Path
    private var mHeight:Int = 0
    private var mWidth:Int = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        initView(context, attrs)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Zero height means the path is still empty, so it is built only on the first layout with
        // a nonzero height; later size changes keep that first path.
        if(mHeight == 0){
            mHeight = height
            mWidth = width
            // For example, a 300 by 4 view gets a stroke 4 thick along y = 2, so it covers y 0 to
            // 4.
            paint.strokeWidth = min(mHeight, mWidth).toFloat()
            // A square view draws a vertical line. The line runs through the middle of the thinner
            // side, so the whole stroke falls inside the view.
            if(mWidth > mHeight){
                path.moveTo(0f, mHeight / 2f)
                path.lineTo(mWidth.toFloat(), mHeight / 2f)
            }else{
                path.moveTo(mWidth / 2f, 0f)
                path.lineTo(mWidth / 2f, mHeight.toFloat())
            }
        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path,paint)
    }

    private fun initView(context: Context, attrs: AttributeSet){
        val a = context.obtainStyledAttributes(attrs,R.styleable.DashedView)
        color = a.getColor(R.styleable.DashedView_lineColor,color)
        dashedWidth = a.getDimension(R.styleable.DashedView_dashedWidth,2f)
        dividerWidth = a.getDimension(R.styleable.DashedView_dividerWidth,1f)
        a.recycle()

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.color = color
        // The intervals are dash length then gap length, so with 6 and 3 the pattern repeats every
        // 9 pixels.
        effect = DashPathEffect(floatArrayOf(dashedWidth,dividerWidth),0f)
        path = Path()
        paint.pathEffect = effect
    }
}
