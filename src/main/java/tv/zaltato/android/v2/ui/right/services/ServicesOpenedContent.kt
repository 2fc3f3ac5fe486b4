/*
 * Fetches a channel catalogue on a background thread and parses it into formats, channels and
 * packs. It shows that catalogue as a row of buttons above a horizontally scrolling list of logo
 * groups. The parsed Data is handed to the main thread through the mData setter, which works out
 * channel activity from RightData's pack codes, feeds both adapters and re-runs show() if a show
 * was requested while loading. While shown, the view observes RightData so pack changes recompute
 * activity, and hide() stops that. D-pad focus moves between the button row (background animated
 * to alpha 128) and the logo list (alpha 255), and each Channel animates its active and HD levels
 * between 0 and 1 for its observers.
 */
package tv.zaltato.android.v2.ui.right.services

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightOpenedContent
import tv.zaltato.android.v2.utils.MyObservable

class ServicesOpenedContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
													  defStyleAttr: Int = 0)
	: RightOpenedContent(context, attrs, defStyleAttr), RightData.Observer, View.OnClickListener {
	private val mAdapter: ServicesOpenedAdapter
	private val mButtonsAdapter: ServicesOpenedButtonsAdapter
	private val mLogos: RecyclerView
	private val mButtons: RecyclerView

	init {
		// getData runs on the thread registered here; its result reaches the view only through a
		// main-thread post or a View.post.
		AppSingleton.addThread("getChannels", { getData() })
		mButtonsAdapter = ServicesOpenedButtonsAdapter()
		mButtonsAdapter.setOnClickListener(this)
		mAdapter = ServicesOpenedAdapter()

		// One variable builds both RecyclerViews in turn; each finished view is stored in its own
		// field.
		@Suppress("NAME_SHADOWING")
		var view = RecyclerView(context)
		view.adapter = mButtonsAdapter
		// With reverse layout, adapter position 0 sits at the right edge, which is why the
		// DPAD_RIGHT branch moves to lower button positions.
		view.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
		// The row height is 32dp converted to pixels; show() subtracts this same height when
		// sizing and offsetting mLogos.
		view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				view.resources.run {
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, displayMetrics)
					}.toInt()).apply { gravity = Gravity.CENTER_HORIZONTAL }
		mButtons = view

		view = RecyclerView(context)
		view.adapter = mAdapter
		// This is laid out the same way as the buttons, and onClick uses a button's adapter
		// position directly as a logo position.
		view.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
		mLogos = view
	}

	override fun onClick(v: View?) {
		if (v is ServicesOpenedButton && mData != null) {
			val position = mButtons.getChildAdapterPosition(v)
			mLogos.smoothScrollToPosition(position)

			// The 500 ms delay gives the smooth scroll time to bind the target item; if it still
			// has no view holder, nothing blinks.
			Handler(Looper.getMainLooper()).postDelayed({
				val view = mLogos.findViewHolderForAdapterPosition(position)?.itemView
				if (view is ServicesOpenedLogos)
					view.blink()

				}, 500)
		}
	}

	/**
	 * This is set on the main thread from getData. Packets are applied before the adapters get the
	 * data, so channel flags and activeCount are ready when they bind.
	 */
	private var mData: Data? = null
		set(value) {
			field = value
			value?.run {
				setPackets(RightData.getPackCodes())
				mButtonsAdapter.setData(this)
				mAdapter.setData(this)

				// If show() ran during loading it added only a spinner; calling it again replaces
				// that with the real rows.
				if (mShow) show()
			}
		}

	/**
	 * Any missing key or wrong type throws, and the catch reports it in a Snackbar, so no partial
	 * Data is ever assigned.
	 */
	private fun getData() {
		try {
			val json = JSONObject(NetHelper.getJSON("https://get.streamhub.example/channels?"
					+ "lang=" + AppSingleton.getLang()))

			val jsonList = json.getJSONArray("list")
			val list = IntArray(jsonList.length())
			for (i in list.indices)
				list[i] = jsonList.getInt(i)

			val jsonFormats = json.getJSONArray("formats")
			val formats = SparseArray<Format>(jsonFormats.length())
			for (i in 0 until jsonFormats.length()) {
				val jsonFormat = jsonFormats.getJSONObject(i)
				formats.put(jsonFormat.getInt("id"), Format(jsonFormat.getString("name")))
			}

			val jsonChannels = json.getJSONObject("channels")
			val channels = SparseArray<Channel>()
			// Channels are built in the order of "list"; each raises its format's total count.
			for (id in list) {
				val jsonChannel = jsonChannels.getJSONObject(id.toString())

				// An unknown format id gives null here, so format.count++ throws and the catch
				// below handles it.
				val format = formats[jsonChannel.getInt("format")]
				format.count++

				channels.put(id, Channel(id, jsonChannel.getString("title"), format,
						jsonChannel.getBoolean("hd")))
			}

			// A second pass fills each format's channel list in "list" order, after every Channel
			// exists.
			for (id in list) {
				val channel = channels[id]
				channel.format.list.add(channel)
			}

			val jsonPackets = json.getJSONObject("packs")
			val packs = HashMap<String, Packet>()
			// Each pack maps a channel id to whether that pack carries it in HD.
			for (pack_code in jsonPackets.keys()) {
				val jsonPacket = jsonPackets.getJSONObject(pack_code)

				val jsonPacketList = jsonPacket.getJSONArray("list")
				val packetList = SparseBooleanArray()
				for (i in 0 until jsonPacketList.length()) {
					val jsonPackListI = jsonPacketList.getJSONObject(i)
					packetList.put(jsonPackListI.getInt("id"), jsonPackListI.getBoolean("hd"))
				}

				packs.put(pack_code, Packet(packetList, jsonPacket.getInt("hd")))
			}

			Handler(Looper.getMainLooper()).post { mData = Data(list, formats, channels, packs) }
		} catch (e: Exception) {
			// View.post runs on the main thread and waits until this view is attached.
			post { Snackbar.make(this, "Error get channels: ${e.message}", Snackbar.LENGTH_LONG).show() }
		}
	}

	/**
	 * Activity is recomputed only when a primary packet is present; a null value leaves current
	 * flags unchanged.
	 */
	override fun onChangePrimaryPacket(value: MeData.PrimaryPacket?,
									   miniPacketAvailable: ArrayList<MeData.MiniPacket>,
									   miniPacketSelected: ArrayList<MeData.MiniPacket>) {
		if (value != null)
			mData?.setPackets(RightData.getPackCodes())
	}

	override fun onChangeMiniPackets() {
		mData?.setPackets(RightData.getPackCodes())
	}

	private var mShow: Boolean = false
	/**
	 * mShow records the request even without data, so the mData setter can finish the job later.
	 */
	override fun show() {
		mShow = true
		val data = mData
		@Suppress("NAME_SHADOWING")
		var view: View?
		if (data != null) {
			RightData.registerObserver(this)
			// Every child is removed first, including a spinner from an earlier call, so repeated
			// calls don't stack rows.
			removeAllViews()

			view = mButtons
			view.animate().cancel()
			view.alpha = 0f
			addView(view)
			view.animate().setDuration(280).alpha(1f).start()

			// Example: a height of 600 px, a 64 px button row and 16 px padding give the logos 600
			// − 64 − 32 = 504 px.
			mLogos.layoutParams = FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					height - mButtons.layoutParams.height - padding * 2)
			mLogos.setPadding(0, resources.run {
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
						displayMetrics)
			}.toInt(), 0, resources.run {
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
						displayMetrics)
			}.toInt())

			view = mLogos
			view.animate().cancel()
			view.alpha = 0f
			addView(view)
			// Both rows are FrameLayout children at the top, so the logos are shifted down by the
			// button row's height.
			view.translationY = mButtons.layoutParams.height.toFloat()
			view.animate().setDuration(280).alpha(1f).start()
		} else {
			view = ProgressBar(context)
			view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT).apply {
				gravity = Gravity.CENTER
			}
			addView(view)
		}
	}

	override fun hide() {
		// Unregistering first stops pack changes from reaching a view that is fading out.
		RightData.unregisterObserver(this)
		mShow = false

		val view = mButtons
		view.animate().cancel()
		mLogos.animate().cancel()
		// Each row is removed only after its 100 ms fade ends; a later show() cancels these
		// animations.
		mLogos.animate().setDuration(100).alpha(0f).withEndAction {
			removeView(mLogos)
		}.start()

		view.animate().setDuration(100).alpha(0f).withEndAction {
			removeView(view)
		}.start()
	}

	/**
	 * Moving focus clears the old button's flag before setting the new one; assigning the same
	 * button does nothing.
	 */
	private var mFocusedButton: ServicesOpenedButton? = null
		set(value) {
			if (field != value) {
				field?.mFocused = false
				field = value
				field?.mFocused = true
			}
		}

	override fun setFocused(focus: Boolean, x: Float, focusDirection: Int): Boolean {
		// Losing focus is always handled, but focus is accepted only when shown and loaded;
		// otherwise false is returned and nothing changes.
		if (!focus || mShow && mData != null) {
			mBackgroundAnimator.cancel()

			if (focus) {
				if (focusDirection == View.FOCUS_UP) {
					mBackgroundAnimator.setIntValues(mBackgroundAlpha, 255)
					mBackgroundAnimator.start()
				} else {
					// The button under the incoming x position, sampled at the row's vertical
					// centre, becomes focused.
					val view = mButtons.findChildViewUnder(x,
							mButtons.y + mButtons.height / 2)
					if (view is ServicesOpenedButton)
						mFocusedButton = view
				}
			} else {
				mFocusedButton = null
				mBackgroundAnimator.setIntValues(mBackgroundAlpha, 128)
				mBackgroundAnimator.start()
			}

			return super.setFocused(focus, x, focusDirection)
		}

		return false
	}

	/**
	 * This is the focused button's horizontal centre in this view's coordinates; with no button
	 * focused, the parent's value is used.
	 */
	override val focusX: Float get() {
		val button = mFocusedButton
		return if (button != null) {
			button.x + button.width / 2 + mButtons.x
		} else {
			super.focusX
		}
	}

	override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
		when (keyCode) {
			KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
				// Centre/Enter is consumed even when no button is focused.
				mFocusedButton?.callOnClick()
				return true
			}
		}

		return super.onKeyUp(keyCode, event)
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		when (keyCode) {
			KeyEvent.KEYCODE_DPAD_DOWN -> {
				// Pressing down from a button returns focus to the logos; with no button focused,
				// the key falls through to the parent.
				if (mFocusedButton != null) {
					mFocusedButton = null
					mBackgroundAnimator.setIntValues(mBackgroundAlpha, 255)
					mBackgroundAnimator.start()
					return true
				}
			}

			KeyEvent.KEYCODE_DPAD_UP -> {
				if (mFocusedButton == null) {
					// The button under the logo list's horizontal centre is picked; the background
					// dims to 128 even if no button is found there.
					val view = mButtons.findChildViewUnder(mLogos.x + mLogos.width / 2,
							mButtons.y + mButtons.height / 2)
					if (view is ServicesOpenedButton)
						mFocusedButton = view

					mBackgroundAnimator.setIntValues(mBackgroundAlpha, 128)
					mBackgroundAnimator.start()
					return true
				}
			}

			KeyEvent.KEYCODE_DPAD_RIGHT -> {
				mFocusedButton.let {
					if (it == null) {
						// A first press smooth-scrolls 200 px, and auto-repeats jump 150 px at
						// once.
						if (event.repeatCount == 0)
							mLogos.smoothScrollBy(200, 0)
						else
							mLogos.scrollBy(150, 0)
						return true
					} else {
						// The button list is laid out in reverse, so moving right goes to the previous position
						val position = mButtons.getChildAdapterPosition(it)
						if (position > 0) {
							mButtons.smoothScrollToPosition(position - 1)
							// If the neighbour isn't laid out yet, this yields null and button
							// focus is dropped.
							mFocusedButton = mButtons.findViewHolderForAdapterPosition(position - 1)
									?.itemView as ServicesOpenedButton?
							return true
						}
					}
				}
			}

			KeyEvent.KEYCODE_DPAD_LEFT -> {
				mFocusedButton.let {
					if (it == null) {
						if (event.repeatCount == 0)
							mLogos.smoothScrollBy(-200, 0)
						else
							mLogos.scrollBy(-150, 0)
						return true
					} else {
						val position = mButtons.getChildAdapterPosition(it)
						// The last adapter position is the left end, so pressing left stops there
						// and falls through to the parent.
						if (position < mButtonsAdapter.itemCount - 1) {
							mButtons.smoothScrollToPosition(position + 1)
							mFocusedButton = mButtons.findViewHolderForAdapterPosition(position + 1)
									?.itemView as ServicesOpenedButton?
							return true
						}
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event)
	}

	/*---------------------------------------------------------------------------------------------*/
	data class Packet(val list: SparseBooleanArray, val hdCount: Int)
	/**
	 * Data is an inner class so setPackets can refresh the outer button adapter.
	 */
	inner class Data(
			val list: IntArray,
			val formats: SparseArray<Format>,
			val channels: SparseArray<Channel>,
			val packs: HashMap<String, Packet>
	) {
		/**
		 * This is the union of all selected packs, where a channel counts as HD if any pack marks
		 * it HD. Example: A {7:false}, B {7:true} gives 7 → true in either order. Channels in no
		 * selected pack become inactive.
		 */
		fun setPackets(codes: ArrayList<String>) {
			val activePacket = SparseBooleanArray()

			for (code in codes) {
				val packet = packs[code]?.list
				if (packet != null) {
					for (i in 0 until packet.size()) {
						val key = packet.keyAt(i)
						val value = packet[key]

						val index = activePacket.indexOfKey(key)
						if (index < 0) {
							activePacket.put(key, value)
						} else if (value) {
							activePacket.put(key, true)
						}
					}
				}
			}

			// activeCount is reset and recounted on every call, so it always equals the number of
			// active channels in the format.
			for (i in 0 until formats.size())
				formats.valueAt(i).activeCount = 0

			for (i in 0 until channels.size()) {
				val channel = channels.valueAt(i)

				val index = activePacket.indexOfKey(channel.id)
				val active = index >= 0
				channel.setActive(active, active && activePacket[channel.id])
				if (active)
					channel.format.activeCount++
			}

			mButtonsAdapter.notifyDataSetChanged()
		}
	}

	/*---------------------------------------------------------------------------------------------*/
	data class Format(val name: String, var count: Int = 0) {
		/**
		 * count is the total number of channels parsed for the format, while activeCount comes
		 * from setPackets.
		 */
		var activeCount = 0
		val list = ArrayList<Channel>()

		/**
		 * This registers the observer on each channel already in list, so it should be called
		 * after getData has filled it.
		 */
		fun registerObserver(observer: Channel.ChannelObserver) {
			for (channel in list)
				channel.registerObserver(observer)
		}

		fun unregisterObserver(observer: Channel.ChannelObserver) {
			for (channel in list)
				channel.unregisterObserver(observer)
		}
	}

	/*---------------------------------------------------------------------------------------------*/
	class Channel(val id: Int, val name: String, val format: Format, val hd: Boolean)
		: MyObservable<Channel.ChannelObserver>() {
		interface ChannelObserver {
			fun onChannelActiveChange()
		}

		/**
		 * Both levels move between 0 (gone) and 1 (visible) and notify observers on every actual
		 * change, including each animation frame.
		 */
		var active: Float = 0f
			set(value) {
				if (field != value) {
					field = value
					notifyObserver { for(observer in mObservers) observer.onChannelActiveChange() }
				}
			}
		var activeHd: Float = 0f
			set(value) {
				if (field != value) {
					field = value
					notifyObserver { for(observer in mObservers) observer.onChannelActiveChange() }
				}
			}

		private val activeAnimator = ValueAnimator().apply {
			addUpdateListener { active = it.animatedValue as Float }
		}

		private val activeHDAnimator = ValueAnimator().apply {
			addUpdateListener { activeHd = it.animatedValue as Float }
		}

		/**
		 * channel_active { 0 - gone, 1 - visible } //4 this channel
		 * channel_active_hd { 0 - gone, 1 - visible } //4 this channel
		 */
		fun setActive(state: Boolean, hdState: Boolean) {
			// Cancelling first lets a new call start from the current, possibly mid-animation,
			// value.
			activeAnimator.cancel()
			activeHDAnimator.cancel()

			val active = if (state) 1f else 0f
			val hd = if (hdState) 1f else 0f
			if (active != this.active || hd != this.activeHd) {
				// Changes are animated only when someone observes; otherwise the values jump
				// directly to 0 or 1.
				if (mObservers.size > 0) {
					if (this.active != active) {
						activeAnimator.setFloatValues(this.active, active)
						activeAnimator.start()
					}

					if (this.activeHd != hd) {
						activeHDAnimator.setFloatValues(this.activeHd, hd)
						activeHDAnimator.start()
					}
				} else {
					this.active = active
					this.activeHd = hd
				}
			}
		}
	}
}
