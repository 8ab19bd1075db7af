/*
 * Turns a text view into a dropdown picker of Server items: tapping it opens a PopupWindow below
 * the view holding a RecyclerView, and tapping again closes it. The constructor builds the popup
 * and its list once, so recyclerView is ready before setAdapter attaches the caller's adapter. The
 * end compound drawable swaps to the up image when the popup opens and back to the down image from
 * the popup's dismiss listener, however it closes. Choosing a row dismisses the popup and passes
 * that Server to itemSelectedListener.
 */
package com.app.customView

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.core.BaseRecyclerViewAdapter
import com.app.core.OnItemClickListener
import com.app.pro.R
import com.app.pro.model.Server

class ServerSpinner(context: Context, attr: AttributeSet) : AppCompatTextView(context, attr) {

    var arrowDownDrawable: Drawable? = null
    var arrowUpDrawable: Drawable? = null
    var itemSelectedListener: OnItemSelectedListener? = null

    /**
     * Left, top, right and bottom compound drawables captured at construction; index 2 is the end
     * slot that toggleDrawable rewrites and reapplies.
     */
    var drawables = compoundDrawables
    var popupWindow: PopupWindow? = null

    lateinit var recyclerView: RecyclerView

    init {
        //we change the arrow icon in function
        arrowDownDrawable = context.getDrawable(R.drawable.ic_web)
        arrowUpDrawable = context.getDrawable(R.drawable.ic_web)

        drawables[2] = arrowDownDrawable

        // Writing into the array alone does not change the view; this call reapplies the four
        // slots so the down image shows.
        toggleDrawable(false)
        initPopupWindow()
    }


    fun setAdapter(adapter: BaseRecyclerViewAdapter<Server>){
        this.recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
        adapter.setOnItemClickListener(object : OnItemClickListener {
            // Dismissing first fires the dismiss listener, so the down image is restored before
            // the selection callback runs; a null item gives no callback.
            override fun onItemClick(position: Int, view: View) {
                popupWindow?.dismiss()
                if (adapter != null){
                    val selectedItem: Server? = adapter.getItem(position)
                    if (selectedItem != null) {
                        itemSelectedListener?.onItemSelected(selectedItem)
                    }
                }
            }
        })
    }

    private fun toggleDrawable(toUp: Boolean) {
        if (toUp) {
            drawables[2] = arrowUpDrawable
        } else {
            drawables[2] = arrowDownDrawable
        }
        setCompoundDrawablesWithIntrinsicBounds(
            drawables[0], drawables[1], drawables[2], drawables[3]
        )
    }

    private fun initPopupWindow() {
        popupWindow = PopupWindow(context)
        popupWindow?.isOutsideTouchable = true
        popupWindow?.isFocusable = true
        popupWindow?.height = 400
        val view = initRecyclerView()
        popupWindow?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                toggleDrawable(false)
            }
        })
        popupWindow?.setBackgroundDrawable(null)
        popupWindow?.contentView = view
    }

    // Method to set the listener from outside
    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        itemSelectedListener = listener
    }

    // Interface for custom item selection callback
    interface OnItemSelectedListener {
        fun onItemSelected(selectedItem: Server)
    }


    private fun initRecyclerView(): RecyclerView {
        recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        return recyclerView
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        // The popup takes the width offered by the parent, e.g. an exact spec of 1080 px gives a
        // 1080 px dropdown; the height of 400 set in initPopupWindow is replaced by wrap content
        // here.
        popupWindow?.width = parentWidth
        popupWindow?.height = getPopupWindowHeight()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // Every event is consumed, but only ACTION_UP toggles the popup, so one press and release
        // is one toggle.
        when (event?.action) {
            MotionEvent.ACTION_UP -> handleTouch()
        }
        return true
    }

    private fun handleTouch() {

        // The up image is set before showing because the dismiss listener only handles the return
        // to the down image.
        popupWindow?.isShowing?.let { isShowing ->
            if (isShowing) {
                dismissPopupWindow()
            } else {
                toggleDrawable(true)
                showPopupWindow()
            }
        }
    }


    private fun dismissPopupWindow() {
        popupWindow?.dismiss()
    }

    private fun showPopupWindow() {
        popupWindow?.showAsDropDown(this, 0, 0, 0)
    }

    private fun animateArrow(shouldRotateUp: Boolean) {
        if (arrowDownDrawable != null) {
            try {
                ObjectAnimator.ofInt(arrowDownDrawable, "level", 0, 0)
                    .apply {
                        duration = 0
                    }
                    .also { it.start() }
            } catch (e: Exception) {
            }
        }
    }

    private fun getPopupWindowHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
