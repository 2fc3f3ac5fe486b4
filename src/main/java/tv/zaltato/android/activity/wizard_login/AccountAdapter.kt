/*
 * Supplies the account list to a RecyclerView. It reads the accounts from the ZaltatoMeSdk
 * instance and binds one account to each inflated AccountItem row. Each row's click and long click
 * come back to the adapter, which hands them on to the two listeners given at construction. update
 * re-reads the list and redraws all rows.
 */
package tv.zaltato.android.activity.wizard_login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.account.ZaltatoMeAccount

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R

class AccountAdapter(
    private val clickListener: View.OnClickListener,
    private val longClickListener: View.OnLongClickListener) : RecyclerView.Adapter<AccountAdapter.Holder>(), View.OnClickListener, View.OnLongClickListener {

    /**
     * Snapshot of the SDK's accounts that changes only in update, so item count and binding agree
     * between refreshes.
     */
    private var mAcconts: Array<ZaltatoMeAccount>
    private var mFocusIndex: Int

    init {
        mAcconts = ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).accounts;
        mFocusIndex = -1;
    }

    class Holder(val item: AccountItem): RecyclerView.ViewHolder(item)

    override fun onClick(v: View?) {
        clickListener.onClick(v);
    }

    override fun onLongClick(v: View?): Boolean {
        return longClickListener.onLongClick(v);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The layout's root must be an AccountItem, because it is cast to one and the Holder keeps
        // it as one.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.v2_login_wizard_account_item, parent, false);
        (view as AccountItem)
            .setOnClickListener(this);
        (view as AccountItem)
            .setOnLongClickListener(this);
        return Holder(view);
    }

    override fun getItemCount(): Int {
        return mAcconts.size;
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.item.bind(mAcconts[position])
    }

    fun update() {
        mAcconts = ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).accounts;
        notifyDataSetChanged();
    }
}
