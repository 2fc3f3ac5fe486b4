package tv.zaltato.android.ui.whats_new

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Base of the Hilt generation's bottom sheets. */
abstract class BottomSheetBase : BottomSheetDialogFragment()
