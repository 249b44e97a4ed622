package com.garvatec.android.poly

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a RecyclerView over ItemTouchHelper: rows move up and down while dragged by
 * their handle, the adapter moves its items, and the listener hears when a drag starts and ends.
 */
object DragSupport {
    /** The listener of the row being dragged; told when the drag ends. */
    private var activeListener: DragListener? = null

    /** Implemented by the adapter whose items are reordered. */
    interface DragCallbacks {
        fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
        fun onDragStart(position: Int)
    }

    /** Implemented by the view holders of draggable rows. */
    interface DragViewHolder {
        fun onItemSelected()
        fun onItemClear()
    }

    /** Hears when a row is picked up and put down again. */
    interface DragListener {
        fun onDragStarted(holder: RecyclerView.ViewHolder?)
        fun onDragEnded(holder: RecyclerView.ViewHolder?)

        /** The row's handle was touched: the drag begins. */
        fun startDrag(holder: RecyclerView.ViewHolder) {
            activeListener = this
            onDragStarted(holder)
        }

        /** The touch helper picked the row up; its drag end comes back to this listener. */
        fun selectItem(holder: RecyclerView.ViewHolder) {
            activeListener = this
        }
    }

    /** Vertical drags only; no swipe. Drags start from the handle, not by a long press. */
    class TouchCallback(private val callbacks: DragCallbacks?) : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

        override fun isLongPressDragEnabled() = false

        override fun isItemViewSwipeEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
            callbacks?.onItemMove(viewHolder.adapterPosition, target.adapterPosition) ?: false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                callbacks?.onDragStart(viewHolder.adapterPosition)
                (viewHolder as? DragViewHolder)?.onItemSelected()
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            (viewHolder as? DragViewHolder)?.onItemClear()
            activeListener?.onDragEnded(viewHolder)
            activeListener = null
        }
    }
}
