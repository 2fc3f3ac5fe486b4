package tv.zaltato.android.ui.left.list

import kotlinx.coroutines.flow.FlowCollector

class ChannelListViewPanelCollector<T>(private val listView: ChannelListView) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Every emitted value is copied straight to the button bar's next.
        listView.btnPanel.next = value
    }
}
