/*
 * Runs RecyclerView item animations in two phases: the animate* calls only set each view's start
 * state and queue a request in a pending list, and runPendingAnimations later starts them in
 * stages. Removals start at once, moves and changes wait for removeDuration, and additions wait
 * for the removal time plus the longer of move and change. Each delayed stage is copied into a
 * batch held in a list of lists until its runnable fires, so endAnimation and endAnimations can
 * still end items that are waiting. Started holders sit in four tracking lists, and isRunning
 * checks every queue so that dispatchFinishedWhenDone reports completion only once all of them are
 * empty. Add and remove visuals come from subclasses or from AnimateViewHolder holders, and
 * whichever runs them must, when done, take the holder out of mAddAnimations or mRemoveAnimations
 * and dispatch finished.
 */
package tv.zaltato.android.v2.ui.right

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

/**
 * Absent from the tree (RightAnimator and SocialListAnimator extend it); written after the design
 * of the recyclerview-animators library's BaseItemAnimator (jp.wasabeef, Apache 2.0), with the
 * hooks this project's subclasses override (preAnimateRemove, onDx).
 *
 * Item animator whose add and remove animations are supplied by subclasses (animateAddImpl,
 * animateRemoveImpl, with optional pre steps) or by holders implementing AnimateViewHolder.
 * Moves and changes run here; a move with a horizontal offset is reported to onDx first.
 * Pending work runs in the order removals, moves and changes, additions.
 */
abstract class BaseItemAnimator : SimpleItemAnimator() {

    /**
     * A queued move. fromX and fromY already include the view's translation at the time of
     * animateMove, so the slide starts where the view is drawn, not where layout put it.
     */
    private class MoveInfo(
        val holder: RecyclerView.ViewHolder,
        val fromX: Int,
        val fromY: Int,
        val toX: Int,
        val toY: Int
    )

    /**
     * The holders are var because endChangeAnimationIfNecessary sets each one to null once it is
     * ended. An entry with both holders null is finished and gets dropped from its list.
     */
    private class ChangeInfo(
        var oldHolder: RecyclerView.ViewHolder?,
        var newHolder: RecyclerView.ViewHolder?,
        val fromX: Int = 0,
        val fromY: Int = 0,
        val toX: Int = 0,
        val toY: Int = 0
    )

    /**
     * Requests gathered from the animate* calls between layouts. runPendingAnimations empties
     * these lists, and endAnimation and endAnimations can also take entries out.
     */
    private val mPendingRemovals = ArrayList<RecyclerView.ViewHolder>()
    private val mPendingAdditions = ArrayList<RecyclerView.ViewHolder>()
    private val mPendingMoves = ArrayList<MoveInfo>()
    private val mPendingChanges = ArrayList<ChangeInfo>()

    /**
     * Batches waiting for a delayed runnable. A runnable animates its batch only if it can still
     * remove that batch from here, so dropping a batch cancels it.
     */
    private val mAdditionsList = ArrayList<ArrayList<RecyclerView.ViewHolder>>()
    private val mMovesList = ArrayList<ArrayList<MoveInfo>>()
    private val mChangesList = ArrayList<ArrayList<ChangeInfo>>()

    /**
     * Holders whose animation has started. These lists are protected so that a subclass's own
     * listeners can remove a holder when its animation ends, which isRunning needs.
     */
    protected val mAddAnimations = ArrayList<RecyclerView.ViewHolder>()
    private val mMoveAnimations = ArrayList<RecyclerView.ViewHolder>()
    protected val mRemoveAnimations = ArrayList<RecyclerView.ViewHolder>()
    private val mChangeAnimations = ArrayList<RecyclerView.ViewHolder>()

    /**
     * This class does not read the interpolator itself. It is kept for the add and remove
     * animations that subclasses build.
     */
    protected var mInterpolator: Interpolator = DecelerateInterpolator()

    init {
        /**
         * With this false, SimpleItemAnimator's canReuseUpdatedViewHolder returns true, so an
         * updated item keeps its holder and animateChange takes its same-holder branch, which runs
         * a move.
         */
        supportsChangeAnimations = false
    }

    /**
     * Only animations that read mInterpolator after this call pick up the new value.
     */
    fun setInterpolator(interpolator: Interpolator) {
        mInterpolator = interpolator
    }

    /**
     * RecyclerView calls this after a layout's animate* calls that returned true. Each stage is
     * copied and its pending list cleared before it runs, so requests made while a stage waits
     * start a fresh round.
     */
    override fun runPendingAnimations() {
        val removalsPending = mPendingRemovals.isNotEmpty()
        val movesPending = mPendingMoves.isNotEmpty()
        val changesPending = mPendingChanges.isNotEmpty()
        val additionsPending = mPendingAdditions.isNotEmpty()
        // Nothing is queued, so this returns without dispatching anything.
        if (!removalsPending && !movesPending && !additionsPending && !changesPending) {
            return
        }
        // First, remove stuff
        for (holder in mPendingRemovals) {
            // Removals have no delay. Each one starts now and its holder is tracked in
            // mRemoveAnimations.
            doAnimateRemove(holder)
        }
        mPendingRemovals.clear()
        // Next, move stuff
        if (movesPending) {
            // The copy lets mPendingMoves be cleared at once while the batch waits in mMovesList.
            val moves = ArrayList(mPendingMoves)
            mMovesList.add(moves)
            mPendingMoves.clear()
            val mover = Runnable {
                // remove returns false when endAnimation or endAnimations has already dropped this
                // batch, and in that case the runnable does nothing.
                if (mMovesList.remove(moves)) {
                    for (moveInfo in moves) {
                        animateMoveImpl(moveInfo.holder, moveInfo.fromX, moveInfo.fromY, moveInfo.toX, moveInfo.toY)
                    }
                    moves.clear()
                }
            }
            if (removalsPending) {
                // Moves wait until the removed items have finished animating out. The runnable is
                // posted on the first holder's view for the next animation frame after the delay.
                ViewCompat.postOnAnimationDelayed(moves[0].holder.itemView, mover, removeDuration)
            } else {
                mover.run()
            }
        }
        // Next, change stuff, to run in parallel with move animations
        if (changesPending) {
            val changes = ArrayList(mPendingChanges)
            mChangesList.add(changes)
            mPendingChanges.clear()
            val changer = Runnable {
                if (mChangesList.remove(changes)) {
                    for (change in changes) {
                        animateChangeImpl(change)
                    }
                    changes.clear()
                }
            }
            if (removalsPending) {
                // The change batch is timed off its first entry's old view and starts together
                // with the moves.
                val holder = changes[0].oldHolder!!
                ViewCompat.postOnAnimationDelayed(holder.itemView, changer, removeDuration)
            } else {
                changer.run()
            }
        }
        // Next, add stuff
        if (additionsPending) {
            val additions = ArrayList(mPendingAdditions)
            mAdditionsList.add(additions)
            mPendingAdditions.clear()
            val adder = Runnable {
                if (mAdditionsList.remove(additions)) {
                    for (holder in additions) {
                        doAnimateAdd(holder)
                    }
                    additions.clear()
                }
            }
            // Additions come last so that they appear after the other items have settled.
            if (removalsPending || movesPending || changesPending) {
                // These locals shadow the duration properties, and a kind that has nothing pending
                // counts as 0.
                val removeDuration = if (removalsPending) removeDuration else 0
                val moveDuration = if (movesPending) moveDuration else 0
                val changeDuration = if (changesPending) changeDuration else 0
                // Moves and changes run side by side, so only the longer of the two counts. With
                // removeDuration 120, moveDuration 250 and no changes, the delay is 120 + max(250,
                // 0) = 370 ms.
                val totalDelay = removeDuration + Math.max(moveDuration, changeDuration)
                ViewCompat.postOnAnimationDelayed(additions[0].itemView, adder, totalDelay)
            } else {
                adder.run()
            }
        }
    }

    /**
     * An optional hook that sets a removal's start state before it is queued. The default leaves
     * the view as clear() left it.
     */
    protected open fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder) {}

    /**
     * An optional hook that sets an addition's start state, for example a hidden or offset view,
     * before it is queued.
     */
    protected open fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {}

    /**
     * Starts the removal for a holder that is not an AnimateViewHolder. When it ends, the subclass
     * must dispatch remove finished and take the holder out of mRemoveAnimations, or isRunning
     * stays true.
     */
    protected abstract fun animateRemoveImpl(holder: RecyclerView.ViewHolder)

    /**
     * Starts the addition for a holder that is not an AnimateViewHolder. When it ends, it must
     * dispatch add finished and take the holder out of mAddAnimations.
     */
    protected abstract fun animateAddImpl(holder: RecyclerView.ViewHolder)

    /**
     * clear() resets the view first, so properties left by an earlier animation do not leak into
     * the start state. A holder that implements AnimateViewHolder then sets its own start state in
     * place of the subclass hook.
     */
    protected open fun preAnimateRemove(holder: RecyclerView.ViewHolder) {
        clear(holder.itemView)
        if (holder is AnimateViewHolder) {
            holder.preAnimateRemoveImpl(holder)
        } else {
            preAnimateRemoveImpl(holder)
        }
    }

    /**
     * The same as preAnimateRemove, but for additions.
     */
    protected open fun preAnimateAdd(holder: RecyclerView.ViewHolder) {
        clear(holder.itemView)
        if (holder is AnimateViewHolder) {
            holder.preAnimateAddImpl(holder)
        } else {
            preAnimateAddImpl(holder)
        }
    }

    /**
     * An AnimateViewHolder gets a DefaultRemoveVpaListener, which dispatches start and finish and
     * untracks the holder. Either way, the holder is tracked as a running removal.
     */
    private fun doAnimateRemove(holder: RecyclerView.ViewHolder) {
        if (holder is AnimateViewHolder) {
            holder.animateRemoveImpl(holder, DefaultRemoveVpaListener(holder))
        } else {
            animateRemoveImpl(holder)
        }
        mRemoveAnimations.add(holder)
    }

    /**
     * The same as doAnimateRemove, but for additions, using DefaultAddVpaListener and
     * mAddAnimations.
     */
    private fun doAnimateAdd(holder: RecyclerView.ViewHolder) {
        if (holder is AnimateViewHolder) {
            holder.animateAddImpl(holder, DefaultAddVpaListener(holder))
        } else {
            animateAddImpl(holder)
        }
        mAddAnimations.add(holder)
    }

    /**
     * Items start one after another, a quarter of the duration apart by their position.
     */
    protected open fun getAddDelay(holder: RecyclerView.ViewHolder): Long =
        Math.abs(holder.layoutPosition * addDuration / 4)

    /**
     * This uses the position before the change, since a removed item has no new one. With
     * oldPosition 3 and removeDuration 120 it gives 3 * 120 / 4 = 90 ms, and abs keeps the result
     * non-negative.
     */
    protected open fun getRemoveDelay(holder: RecyclerView.ViewHolder): Long =
        Math.abs(holder.oldPosition * removeDuration / 4)

    /**
     * endAnimation first finishes anything still queued or running for this holder. Returning true
     * asks RecyclerView to call runPendingAnimations.
     */
    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        preAnimateRemove(holder)
        mPendingRemovals.add(holder)
        return true
    }

    /**
     * The same steps as animateRemove, for an item being added.
     */
    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        endAnimation(holder)
        preAnimateAdd(holder)
        mPendingAdditions.add(holder)
        return true
    }

    /**
     * The view's translation is read before endAnimation, which can reset it to 0. With fromY 100,
     * translationY 0 and toY 300, deltaY is 200 and translationY is set to -200, so the view stays
     * drawn at 100 until the move slides it down.
     */
    override fun animateMove(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        val view = holder.itemView
        val fromXt = fromX + view.translationX.toInt()
        val fromYt = fromY + view.translationY.toInt()
        endAnimation(holder)
        val deltaX = toX - fromXt
        val deltaY = toY - fromYt
        // There is no distance to cover, so the move is reported finished at once. Returning false
        // means this holder needs no pending run.
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder)
            return false
        }
        if (deltaX != 0) {
            view.translationX = (-deltaX).toFloat()
        }
        if (deltaY != 0) {
            view.translationY = (-deltaY).toFloat()
        }
        mPendingMoves.add(MoveInfo(holder, fromXt, fromYt, toX, toY))
        return true
    }

    /**
     * Called when a move with a horizontal offset starts, before the item slides by dx over
     * moveDuration. Subclasses hook in here.
     */
    protected open fun onDx(dx: Int, moveDuration: Long) {}

    /**
     * ViewCompat.animate returns the same animator for a view on each call, so the translations,
     * duration and listener set here all belong to one animation that ends at translation 0.
     */
    private fun animateMoveImpl(holder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int) {
        val view = holder.itemView
        val deltaX = toX - fromX
        val deltaY = toY - fromY
        if (deltaX != 0) {
            // dx is toX - fromX, so it is positive for a move to the right. It is reported before
            // the animation starts.
            onDx(deltaX, moveDuration)
            ViewCompat.animate(view).translationX(0f)
        }
        if (deltaY != 0) {
            ViewCompat.animate(view).translationY(0f)
        }
        // TODO: make EndActions end listeners instead, since end actions aren't called when
        // vpas are canceled (and can't end them. why?)
        // need listener functionality in VPACompat for this. Ick.
        mMoveAnimations.add(holder)
        val animation = ViewCompat.animate(view)
        // When the animation is cancelled, the moved axes snap to their layout position. The end
        // callback then finishes the move.
        animation.setDuration(moveDuration).setListener(object : VpaListenerAdapter() {
            override fun onAnimationStart(view: View) {
                dispatchMoveStarting(holder)
            }

            override fun onAnimationCancel(view: View) {
                if (deltaX != 0) {
                    view.translationX = 0f
                }
                if (deltaY != 0) {
                    view.translationY = 0f
                }
            }

            override fun onAnimationEnd(view: View) {
                // The listener is cleared because the per-view animator is shared, and this
                // listener must not fire for the view's next animation.
                animation.setListener(null)
                dispatchMoveFinished(holder)
                mMoveAnimations.remove(holder)
                // If this was the last running or queued item, listeners are told that all
                // animations are finished.
                dispatchFinishedWhenDone()
            }
        }).start()
    }

    /**
     * The change is staged in two parts: the old view fades out and slides by the layout offset,
     * and the new view fades in from the old view's place.
     */
    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder,
        newHolder: RecyclerView.ViewHolder?,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int
    ): Boolean {
        if (oldHolder === newHolder) {
            // Don't know how to run change animations when the same view holder is re-used.
            // run a move animation to handle position changes.
            return animateMove(oldHolder, fromX, fromY, toX, toY)
        }
        // endAnimation resets translation and alpha, so they are saved here and restored below,
        // and the old view fades from where it is drawn. With fromX 0, toX 50 and translationX 10,
        // deltaX is 40.
        val prevTranslationX = oldHolder.itemView.translationX
        val prevTranslationY = oldHolder.itemView.translationY
        val prevAlpha = oldHolder.itemView.alpha
        endAnimation(oldHolder)
        val deltaX = (toX - fromX - prevTranslationX).toInt()
        val deltaY = (toY - fromY - prevTranslationY).toInt()
        // recover prev translation state after ending animation
        oldHolder.itemView.translationX = prevTranslationX
        oldHolder.itemView.translationY = prevTranslationY
        oldHolder.itemView.alpha = prevAlpha
        // The new view starts offset by -delta and fully transparent, so it covers the old view
        // and then slides to 0 while it fades in.
        if (newHolder != null && newHolder.itemView != null) {
            // carry over translation values
            endAnimation(newHolder)
            newHolder.itemView.translationX = (-deltaX).toFloat()
            newHolder.itemView.translationY = (-deltaY).toFloat()
            newHolder.itemView.alpha = 0f
        }
        mPendingChanges.add(ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY))
        return true
    }

    /**
     * Both views are tracked in mChangeAnimations. Each end callback puts its view back to alpha 1
     * and translation 0 so that the holder can be reused.
     */
    private fun animateChangeImpl(changeInfo: ChangeInfo) {
        val holder = changeInfo.oldHolder
        val view = holder?.itemView
        val newHolder = changeInfo.newHolder
        val newView = newHolder?.itemView
        if (view != null) {
            mChangeAnimations.add(changeInfo.oldHolder!!)
            val oldViewAnim = ViewCompat.animate(view).setDuration(changeDuration)
            oldViewAnim.translationX((changeInfo.toX - changeInfo.fromX).toFloat())
            oldViewAnim.translationY((changeInfo.toY - changeInfo.fromY).toFloat())
            oldViewAnim.alpha(0f).setListener(object : VpaListenerAdapter() {
                override fun onAnimationStart(view: View) {
                    dispatchChangeStarting(changeInfo.oldHolder, true)
                }

                override fun onAnimationEnd(view: View) {
                    oldViewAnim.setListener(null)
                    view.alpha = 1f
                    view.translationX = 0f
                    view.translationY = 0f
                    dispatchChangeFinished(changeInfo.oldHolder, true)
                    mChangeAnimations.remove(changeInfo.oldHolder!!)
                    dispatchFinishedWhenDone()
                }
            }).start()
        }
        if (newView != null) {
            mChangeAnimations.add(changeInfo.newHolder!!)
            val newViewAnimation = ViewCompat.animate(newView)
            newViewAnimation.translationX(0f).translationY(0f).setDuration(changeDuration)
                .alpha(1f).setListener(object : VpaListenerAdapter() {
                    override fun onAnimationStart(view: View) {
                        dispatchChangeStarting(changeInfo.newHolder, false)
                    }

                    override fun onAnimationEnd(view: View) {
                        newViewAnimation.setListener(null)
                        newView.alpha = 1f
                        newView.translationX = 0f
                        newView.translationY = 0f
                        dispatchChangeFinished(changeInfo.newHolder, false)
                        mChangeAnimations.remove(changeInfo.newHolder!!)
                        dispatchFinishedWhenDone()
                    }
                }).start()
        }
    }

    /**
     * This walks backwards so removals keep the remaining indices valid. An entry is dropped only
     * after both of its holders have been ended.
     */
    private fun endChangeAnimation(infoList: MutableList<ChangeInfo>, item: RecyclerView.ViewHolder) {
        for (i in infoList.indices.reversed()) {
            val changeInfo = infoList[i]
            if (endChangeAnimationIfNecessary(changeInfo, item)) {
                if (changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                    infoList.remove(changeInfo)
                }
            }
        }
    }

    /**
     * Ends both holders of one entry, old first. Each one is reset and dispatched as finished.
     */
    private fun endChangeAnimationIfNecessary(changeInfo: ChangeInfo) {
        if (changeInfo.oldHolder != null) {
            endChangeAnimationIfNecessary(changeInfo, changeInfo.oldHolder!!)
        }
        if (changeInfo.newHolder != null) {
            endChangeAnimationIfNecessary(changeInfo, changeInfo.newHolder!!)
        }
    }

    /**
     * newHolder is checked first. The method returns false when item belongs to neither holder,
     * and otherwise nulls the match, resets its view and dispatches with oldItem true only for the
     * old holder.
     */
    private fun endChangeAnimationIfNecessary(changeInfo: ChangeInfo, item: RecyclerView.ViewHolder): Boolean {
        var oldItem = false
        if (changeInfo.newHolder === item) {
            changeInfo.newHolder = null
        } else if (changeInfo.oldHolder === item) {
            changeInfo.oldHolder = null
            oldItem = true
        } else {
            return false
        }
        item.itemView.alpha = 1f
        item.itemView.translationX = 0f
        item.itemView.translationY = 0f
        dispatchChangeFinished(item, oldItem)
        return true
    }

    /**
     * Ends everything recorded for one holder: the running animation, pending requests, waiting
     * batches and the tracking lists. Each queued part it removes is dispatched as finished.
     */
    override fun endAnimation(item: RecyclerView.ViewHolder) {
        val view = item.itemView
        // this will trigger end callback which should set properties to their target values.
        ViewCompat.animate(view).cancel()
        // TODO if some other animations are chained to end, how do we cancel them as well?
        for (i in mPendingMoves.indices.reversed()) {
            val moveInfo = mPendingMoves[i]
            if (moveInfo.holder === item) {
                // animateMove had shifted the view by -delta, so zeroing the translation puts it
                // back at its layout position.
                view.translationY = 0f
                view.translationX = 0f
                dispatchMoveFinished(item)
                mPendingMoves.removeAt(i)
            }
        }
        endChangeAnimation(mPendingChanges, item)
        if (mPendingRemovals.remove(item)) {
            // clear() undoes the start state set by preAnimateRemove.
            clear(item.itemView)
            dispatchRemoveFinished(item)
        }
        if (mPendingAdditions.remove(item)) {
            clear(item.itemView)
            dispatchAddFinished(item)
        }

        for (i in mChangesList.indices.reversed()) {
            val changes = mChangesList[i]
            endChangeAnimation(changes, item)
            // An emptied batch is removed from mChangesList, so its posted runnable finds nothing
            // and does nothing.
            if (changes.isEmpty()) {
                mChangesList.removeAt(i)
            }
        }
        for (i in mMovesList.indices.reversed()) {
            val moves = mMovesList[i]
            for (j in moves.indices.reversed()) {
                val moveInfo = moves[j]
                if (moveInfo.holder === item) {
                    view.translationY = 0f
                    view.translationX = 0f
                    dispatchMoveFinished(item)
                    moves.removeAt(j)
                    if (moves.isEmpty()) {
                        mMovesList.removeAt(i)
                    }
                    // animateMove ends a holder's earlier pending move before queueing it again,
                    // so a batch holds that holder at most once.
                    break
                }
            }
        }
        for (i in mAdditionsList.indices.reversed()) {
            val additions = mAdditionsList[i]
            if (additions.remove(item)) {
                clear(item.itemView)
                dispatchAddFinished(item)
                if (additions.isEmpty()) {
                    mAdditionsList.removeAt(i)
                }
            }
        }

        // animations should be ended by the cancel above.
        mRemoveAnimations.remove(item)
        mAddAnimations.remove(item)
        mChangeAnimations.remove(item)
        mMoveAnimations.remove(item)

        // The holder just ended may have been the last one, in which case this reports that all
        // animations are finished.
        dispatchFinishedWhenDone()
    }

    /**
     * Batches waiting on a delayed runnable count as running, so completion is not reported while
     * a stage is still to start.
     */
    override fun isRunning(): Boolean {
        return mPendingAdditions.isNotEmpty() ||
            mPendingChanges.isNotEmpty() ||
            mPendingMoves.isNotEmpty() ||
            mPendingRemovals.isNotEmpty() ||
            mMoveAnimations.isNotEmpty() ||
            mRemoveAnimations.isNotEmpty() ||
            mAddAnimations.isNotEmpty() ||
            mChangeAnimations.isNotEmpty() ||
            mMovesList.isNotEmpty() ||
            mAdditionsList.isNotEmpty() ||
            mChangesList.isNotEmpty()
    }

    /**
     * Check the state of currently pending and running animations. If there are none
     * pending/running, call dispatchAnimationsFinished() to notify any
     * listeners.
     */
    private fun dispatchFinishedWhenDone() {
        if (!isRunning) {
            dispatchAnimationsFinished()
        }
    }

    /**
     * Finishes everything at once. Pending requests are dispatched as finished without running. If
     * anything has started or is waiting in a batch, that work is ended too, and then the
     * animators are told all animations are finished.
     */
    override fun endAnimations() {
        var count = mPendingMoves.size
        for (i in count - 1 downTo 0) {
            val item = mPendingMoves[i]
            val view = item.holder.itemView
            view.translationY = 0f
            view.translationX = 0f
            dispatchMoveFinished(item.holder)
            mPendingMoves.removeAt(i)
        }
        count = mPendingRemovals.size
        for (i in count - 1 downTo 0) {
            val item = mPendingRemovals[i]
            // A pending removal has not started yet, so dispatching it as finished is enough to
            // end it.
            dispatchRemoveFinished(item)
            mPendingRemovals.removeAt(i)
        }
        count = mPendingAdditions.size
        for (i in count - 1 downTo 0) {
            val item = mPendingAdditions[i]
            clear(item.itemView)
            dispatchAddFinished(item)
            mPendingAdditions.removeAt(i)
        }
        count = mPendingChanges.size
        for (i in count - 1 downTo 0) {
            endChangeAnimationIfNecessary(mPendingChanges[i])
        }
        mPendingChanges.clear()
        // Return here when no batch is waiting and no animation is running.
        if (!isRunning) {
            return
        }

        var listCount = mMovesList.size
        for (i in listCount - 1 downTo 0) {
            val moves = mMovesList[i]
            count = moves.size
            for (j in count - 1 downTo 0) {
                val moveInfo = moves[j]
                val item = moveInfo.holder
                val view = item.itemView
                view.translationY = 0f
                view.translationX = 0f
                dispatchMoveFinished(moveInfo.holder)
                moves.removeAt(j)
                if (moves.isEmpty()) {
                    // Dropping the emptied batch makes its posted runnable's remove fail, so the
                    // runnable skips the batch.
                    mMovesList.remove(moves)
                }
            }
        }
        listCount = mAdditionsList.size
        for (i in listCount - 1 downTo 0) {
            val additions = mAdditionsList[i]
            count = additions.size
            for (j in count - 1 downTo 0) {
                val item = additions[j]
                val view = item.itemView
                // A waiting addition may still hold its start state from preAnimateAdd, so it is
                // made fully visible before being reported as finished.
                view.alpha = 1f
                dispatchAddFinished(item)
                // this check prevent exception when removal already happened during finishing animation
                if (j < additions.size) {
                    additions.removeAt(j)
                }
                if (additions.isEmpty()) {
                    mAdditionsList.remove(additions)
                }
            }
        }
        listCount = mChangesList.size
        for (i in listCount - 1 downTo 0) {
            val changes = mChangesList[i]
            count = changes.size
            for (j in count - 1 downTo 0) {
                endChangeAnimationIfNecessary(changes[j])
                if (changes.isEmpty()) {
                    mChangesList.remove(changes)
                }
            }
        }

        // Cancelling each started animation runs its listener's cancel and end callbacks, which
        // reset the views, dispatch finished and empty these lists.
        cancelAll(mRemoveAnimations)
        cancelAll(mMoveAnimations)
        cancelAll(mAddAnimations)
        cancelAll(mChangeAnimations)

        dispatchAnimationsFinished()
    }

    /**
     * The loop goes backwards because cancel callbacks can remove holders from this same list
     * during the loop.
     */
    private fun cancelAll(viewHolders: List<RecyclerView.ViewHolder>) {
        for (i in viewHolders.indices.reversed()) {
            ViewCompat.animate(viewHolders[i].itemView).cancel()
        }
    }

    override fun canReuseUpdatedViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ): Boolean {
        // A non-empty payload means a partial rebind, so the existing holder is kept and no new
        // one is created for the change.
        return payloads.isNotEmpty() || super.canReuseUpdatedViewHolder(viewHolder, payloads)
    }

    /** Puts a view back to its resting state: opaque, unscaled, unrotated, untranslated. */
    private fun clear(v: View) {
        v.alpha = 1f
        v.scaleY = 1f
        v.scaleX = 1f
        v.translationY = 0f
        v.translationX = 0f
        v.rotation = 0f
        v.rotationY = 0f
        v.rotationX = 0f
        // The pivots go to the view's centre, taken from its measured size, so scale and rotation
        // work around the middle.
        v.pivotY = v.measuredHeight / 2f
        v.pivotX = v.measuredWidth / 2f
        // The shared animator's interpolator and start delay are reset, so settings from an
        // earlier subclass animation do not carry into the view's next one.
        ViewCompat.animate(v).setInterpolator(null).setStartDelay(0)
    }

    /**
     * Empty callbacks, so each listener overrides only the ones it needs.
     */
    protected open class VpaListenerAdapter : ViewPropertyAnimatorListener {
        override fun onAnimationStart(view: View) {}
        override fun onAnimationEnd(view: View) {}
        override fun onAnimationCancel(view: View) {}
    }

    /**
     * The listener handed to an AnimateViewHolder's add animation. It dispatches start and finish,
     * resets the view, untracks the holder and checks whether everything is done.
     */
    protected inner class DefaultAddVpaListener(private val viewHolder: RecyclerView.ViewHolder) :
        VpaListenerAdapter() {

        override fun onAnimationStart(view: View) {
            dispatchAddStarting(viewHolder)
        }

        override fun onAnimationCancel(view: View) {
            clear(view)
        }

        override fun onAnimationEnd(view: View) {
            clear(view)
            dispatchAddFinished(viewHolder)
            mAddAnimations.remove(viewHolder)
            dispatchFinishedWhenDone()
        }
    }

    /**
     * The listener handed to an AnimateViewHolder's remove animation. It does the same steps for
     * removals, using mRemoveAnimations.
     */
    protected inner class DefaultRemoveVpaListener(private val viewHolder: RecyclerView.ViewHolder) :
        VpaListenerAdapter() {

        override fun onAnimationStart(view: View) {
            dispatchRemoveStarting(viewHolder)
        }

        override fun onAnimationCancel(view: View) {
            clear(view)
        }

        override fun onAnimationEnd(view: View) {
            clear(view)
            dispatchRemoveFinished(viewHolder)
            mRemoveAnimations.remove(viewHolder)
            dispatchFinishedWhenDone()
        }
    }
}
