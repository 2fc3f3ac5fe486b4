/*
 * Binds the channels held by Data to panels and keeps one selected index. A new index goes to the
 * listener first, and only if it accepts is the index stored and sent to every holder that
 * registered when it was created. Each holder then marks its inner list selected when its adapter
 * position matches.
 */
package tv.zaltato.android.v2.ui.top

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.utils.MyObservable

class TopRecyclerViewAdapter(val listener: AdapterListener) : RecyclerView.Adapter<TopRecyclerViewAdapter.Holder>() {
    /**
     * The adapter reads Data's own SparseArray, and items are indexed by place in the array, not
     * by channel id.
     */
    private val mChannels: SparseArray<Channel> = Data.getInstance().channels
    private val mObservable = MyObservable<Observer>()
    var position = -1
        set(pos) {
            // The old value is passed so the listener can size the scroll by the distance.
            if (listener.onPositionChange(field, pos)) {
                field = pos
                mObservable.notifyObserver {
                    for (observer in mObservable.observers!!) {
                        observer.onPosition(pos)
                    }
                }
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.top_channel_item, parent, false)
        val holder = Holder(v)
        mObservable.registerObserver(holder)
        return holder
    }

    override fun getItemCount(): Int {
        return mChannels.size()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.mBottom.bind(mChannels.valueAt(position))
        holder.mRecycler.bind(mChannels.valueAt(position))
        // A holder that is bound again gets its selected state here as well as through onPosition.
        holder.mRecycler.isSelected = position == this.position
    }

    fun setPositionById(id: Int) {
        // SparseArray.indexOfKey gives a negative value when the id is absent.
        position = mChannels.indexOfKey(id)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), Observer {
        val mBottom: EpgChannelBar = itemView.findViewById<EpgChannelBar>(R.id.bottomView).apply { setOnClickListener {
            // A click on the bottom bar calls UiDriver.setOpen(false).
            UiDriver.setOpen(false) } }
        val mRecycler: EpgRecyclerView = itemView.findViewById(R.id.recyclerView)
        override fun onPosition(position: Int) {
            mRecycler.isSelected = adapterPosition == position
        }

    }

    interface Observer {
        fun onPosition(position: Int)
    }
}
