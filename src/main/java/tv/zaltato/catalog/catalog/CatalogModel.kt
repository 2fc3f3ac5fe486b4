/*
 * Holds the side menu's expanded state in a ViewModel so it survives view recreation, and animates
 * a 0-to-1 progress the fragment collects through progressState.
 */
package tv.zaltato.catalog.catalog

import android.animation.ValueAnimator
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class CatalogModel : ViewModel() {

	val animator = ValueAnimator()
	private var expanded = false
	var initialized = false

	init {
		animator.addUpdateListener { progress.value = it.animatedValue as Float }
	}

	val progress = MutableStateFlow(if (expanded) 1f else 0f)
	val progressState = progress.asStateFlow()
	val isExpanded get() = expanded

	/**
	 * An unchanged state does nothing; otherwise any running animation is cancelled and a new one
	 * starts from the current progress, so reversing mid-way, say at 0.4, goes back from 0.4.
	 */
	fun setExpanded(value: Boolean) {
		if (expanded == value) {
			return
		}
		animator.cancel()
		expanded = value
		val to = if (value) 1f else 0f
		if (to != progress.value) {
			animator.setFloatValues(progress.value, to)
			animator.start()
		}
	}
}
