package accountlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.ui.login.AccountItem
import account.ZaltatoAccount

/**
 * The K3 sign-in's account list: a row per TV profile of each account on the device, or one for
 * an account whose profiles were not fetched yet. [clickListener] gets the tapped AccountItem.
 */
class AccountAdapter(var clickListener: View.OnClickListener?, private val changeListener: ChangeListener) :
    RecyclerView.Adapter<AccountAdapter.Holder>() {

    interface ChangeListener {
        fun onChanged(count: Int)
    }

    class Holder(val item: AccountItem) : RecyclerView.ViewHolder(item)

    val items: List<Pair<ZaltatoAccount, ZaltatoAccount.Profile?>> =
        Auth.getAccounts().orEmpty().flatMap { account -> account.profiles()?.map { account to it } ?: listOf(account to null) }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.k3_login_account_item, parent, false) as AccountItem)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (account, profile) = items[position]
        holder.item.account = account
        holder.item.profile = profile
        holder.item.titleView.text = profile?.name ?: account.name
        holder.item.usernameView.text = account.login
        holder.item.setOnClickListener { clickListener?.onClick(it) }
    }
}
