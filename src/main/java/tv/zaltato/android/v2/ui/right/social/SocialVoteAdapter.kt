/*
 * Keeps a list of SocialVoteItem rows in step with the vote options held by Votes, and sends the
 * viewer's choices back through Votes.sendPush. The adapter registers as a Votes observer when it
 * is built, and each callback re-reads the items, the expiry time and the result flag. Each bind
 * then passes focus, enabled state and result mode into the row view. Focus moves only through
 * setFocus, focusPrev and focusNext, and onClick acts on the focused row by default. Choices stay
 * locked until the expiry time passes, and finalize must be called to stop the callbacks.
 */
package tv.zaltato.android.v2.ui.right.social

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.v2.data.Votes

class SocialVoteAdapter : RecyclerView.Adapter<SocialVoteAdapter.Holder>(), Votes.Observer{
    class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val item: SocialVoteItem = itemView as SocialVoteItem
    }
    /**
     * Replacing the list puts back the list animator, which focus changes remove, and then rebinds
     * every row.
     */
    private var mItems = ArrayList<Votes.VoteItem>(0)
        set(value) {
            field = value
            mRecycler?.itemAnimator = SocialListAnimator()
            notifyDataSetChanged()
        }

    private var mExpire = 0L
        set(value) {
            if (field != value) {
                // Clearing pending rebinds first means only the timer for the newest expiry stays
                // active.
                mExpireHandler.removeCallbacksAndMessages(null)
                field = value
                notifyDataSetChanged()
                // Rebind once the vote is no longer locked so the items become enabled
                if (value > System.currentTimeMillis())
                    // The extra 100 ms makes sure the bind's check against the current time
                    // already passes when the rebind runs. For example, an expiry 5 s ahead
                    // rebinds at about 5.1 s.
                    mExpireHandler.postDelayed({ notifyDataSetChanged() }, value - System.currentTimeMillis() + 100)
            }
        }
    private var mShowResult = false

    private var mExpireHandler = Handler()

    private val pushHandler = Handler()

    private var mRecycler: SocialList? = null

    /**
     * Index of the focused row, or -1 when no row has focus. The setter turns off item animations
     * and rebinds both the old row and the new one, so only one row draws as focused. It then
     * scrolls to the new row, or to row 0 when focus is cleared.
     */
    private var mFocusedIndex = -1
        set(value) {
            if (field != value) {
                mRecycler?.itemAnimator = null
                if (field >= 0)
                    notifyItemChanged(field)
                field = value
                if (field >= 0){
                    scrollTo(field)
                    notifyItemChanged(field)}
                else
                    scrollTo(0)
            }
        }

    /**
     * Reading the data right after registering fills the list before the first layout. Stable ids
     * come from the vote item ids.
     */
    init {
        Votes.registerObserver(this)
        onVoteItemsChanged()
        setHasStableIds(true)
    }
    override fun onVoteItemsChanged() {
        mItems = Votes.getVoteItems()
        mExpire = Votes.getExpire()
        mShowResult = Votes.isShowResult()
    }

    override fun onExpireChanged() {
        mExpire = Votes.getExpire()
    }

    private fun scrollTo(it: Int){
        mRecycler?.smoothScrollToPosition(it)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The cast throws unless the RecyclerView is a SocialList. The posted refresh re-reads
        // Votes after attaching, so the list setter can install its animator on the known
        // recycler.
        mRecycler = recyclerView as SocialList
        super.onAttachedToRecyclerView(recyclerView)
        Handler(Looper.getMainLooper()).post{onVoteItemsChanged()}
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mRecycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        return Holder(SocialVoteItem(context))
    }

    override fun getItemId(position: Int): Long {
        // With stable ids, each vote item id must be unique within the list.
        return mItems[position].id.toLong()
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.item.item = mItems[position]
        holder.item.mFocused = position == mFocusedIndex
        // A row is enabled only once the expiry time is in the past, so an expiry of 0 never locks
        // the rows.
        holder.item.enable =  mExpire < System.currentTimeMillis()
        holder.item.showResult = mShowResult
    }

    fun setFocus(state: Boolean): Boolean{
        // Focusing an empty list fails and returns false. Clearing focus always succeeds.
        if (state){
            return  if (mItems.size > 0){
                mFocusedIndex = 0
                return true
            } else
                false
        } else{
            mFocusedIndex = -1
            return true
        }
    }

    val isFocused: Boolean get() = mFocusedIndex >= 0

    fun focusPrev(): Boolean{
        // Returns false at the first row. From -1 it also returns false, so this call cannot start
        // focus.
        return if (mFocusedIndex > 0){
            mFocusedIndex--
            true
        } else
            false
    }

    fun focusNext(): Boolean{
        // From -1 on a non-empty list this moves focus to row 0. On an empty list lastIndex is -1,
        // so nothing moves.
        return if (mFocusedIndex < mItems.lastIndex){
            mFocusedIndex++
            true
        } else
            false
    }

    fun onClick(index: Int = mFocusedIndex){
        // Clicks are ignored while the rows are locked, or when the index falls outside the list,
        // which includes the default -1 when nothing has focus.
        if (mExpire < System.currentTimeMillis()) {
            val length = mItems.lastIndex
            if (index < 0 || length < index)
                return
            // Multi-choice toggles the flag and updates only the visible view, without a rebind.
            // Each toggle cancels the pending send, so only the final set goes out. For example,
            // checking ids 3 and 7 within 10 s sends "3,7" once.
            if (Votes.isMulti()) {
                pushHandler.removeCallbacksAndMessages(null)
                mItems[index].vote = !mItems[index].vote
                val item = mRecycler?.findViewHolderForAdapterPosition(index)
                if (item is Holder) {
                    item.item.mSelected = mItems[index].vote
                }
                val keys = ArrayList<Int>()
                mItems.forEach {
                    if (it.vote)
                        keys.add(it.id)
                }
                // Multiple choices are sent together after a pause in toggling
                pushHandler.postDelayed({
                    val sended = TextUtils.join(",", keys.toTypedArray())
                    Votes.sendPush(sended)
                },
                    10000)
            } else {
                // Single choice does nothing on a row that is already chosen. Otherwise it clears
                // every other chosen row, marks this one and sends its id at once.
                if (!mItems[index].vote) {
                    mItems.forEachIndexed { i, voteItem ->
                        if (voteItem.vote) {
                            voteItem.vote = false
                            notifyItemChanged(i)
                        }
                    }
                    mItems[index].vote = true
                    notifyItemChanged(index)
                    Votes.sendPush(mItems[index].id.toString())
                }
            }
        }
    }

    /**
     * This unregisters from Votes; without it the adapter keeps receiving callbacks.
     */
    fun finalize(){
        Votes.unregisterObserver(this)
    }

    fun clear(){
        // Emptying in place skips the mItems setter, so the animator is left as it is.
        mItems.clear()
        notifyDataSetChanged()
    }
}
