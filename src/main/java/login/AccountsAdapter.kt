/*
 * Lists the sign-in screen's accounts as focusable text rows, each showing a nick with its avatar
 * at the start. Setting items redraws the whole list. Binding a row sets its click to pass that
 * account to onClick and asks ImageManager for the avatar, which is sized once it arrives.
 */
package login

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import images.ImageManager
import tv.zaltato.zaltato_me.ui.login.AccountUi

/** The sign-in screen's accounts: each shows its avatar and nick; a tap picks it ([onClick]). */
class AccountsAdapter(private val imageManager: ImageManager, private val onClick: (AccountUi) -> Unit) : RecyclerView.Adapter<AccountsAdapter.Holder>() {
    var items: List<AccountUi> = emptyList()
        set(value) {
            field = value
            // Every row is rebound because no per-item change is worked out.
            notifyDataSetChanged()
        }

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        isFocusable = true
        /**
         * Gap of 8 dp between avatar and nick, e.g. 16 px at density 2.
         */
        compoundDrawablePadding = (8 * resources.displayMetrics.density).toInt()
    })

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val account = items[position]
        holder.view.text = account.nick
        holder.view.setOnClickListener { onClick(account) }
        imageManager.load(holder.view.context, { avatar ->
            avatar?.setBounds(0, 0, holder.view.lineHeight * 2, holder.view.lineHeight * 2)
            holder.view.setCompoundDrawablesRelative(avatar, null, null, null)
        }, account.avatar)
    }
}
