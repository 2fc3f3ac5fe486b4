package tv.zaltato.stream_settings

import kotlinx.coroutines.flow.Flow
import menu.MenuAdapter

/** A stream menu's rows, as they change. */
typealias MenuItems = Flow<List<MenuAdapter.Item>>

/** Told the row the user chose. */
typealias MenuCallback = (MenuAdapter.Item) -> Unit
