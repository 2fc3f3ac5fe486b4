/*
 * Shows one account as a row, with a title and a handle split from the account name and an avatar
 * loaded with Picasso. The avatar becomes circular on success and falls back to a built-in image
 * on error. The bound account is kept so that getAccountName can report which row was picked.
 * Binding null clears the text, cancels any pending image load and empties the icon.
 */
package tv.zaltato.android.activity.wizard_login

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import me.zaltato.android.account.ZaltatoMeAccount

import tv.zaltato.android.R
import java.lang.Exception
import kotlin.math.max

class AccountItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var mAccount: ZaltatoMeAccount? = null;
    private lateinit var mTitle: TextView;
    private lateinit var mUsername: TextView;
    private lateinit var mIcon: ImageView;

    override fun onFinishInflate() {
        super.onFinishInflate();

        // These views exist only after inflation, so bind must not run before this point or the
        // lateinit fields throw.
        mTitle = findViewById(R.id.title);
        mUsername = findViewById(R.id.username);
        mIcon = findViewById(R.id.icon);
    }

    @SuppressLint("SetTextI18n")
    fun bind(zaltatoMeAccount: ZaltatoMeAccount?) {

        mAccount = zaltatoMeAccount;

        if (zaltatoMeAccount != null) {
            val name = zaltatoMeAccount.name;
            // Text before the first parenthesis becomes the title, and the rest, parentheses
            // included, becomes the handle. For example, "A (b)" gives the title "A " and the
            // username "@(b)".
            if (name.contains("(")) {
                mTitle.text = name.substring(0, name.indexOf("("));
                mUsername.text = "@" + name.substring(name.indexOf("("));
            } else {
                mTitle.text = zaltatoMeAccount.name;
                mUsername.text = "";
            };

            Picasso.get()
                .load(zaltatoMeAccount.avatar_url)
                .into(mIcon, object : Callback{
                    override fun onError(e: Exception?) {
                        // A failed load shows the default account image in place of the avatar.
                        mIcon.setImageResource(R.drawable.account_me);
                    }

                    // After a successful load, the bitmap is swapped for a circular copy whose
                    // radius is half the smaller side, so a 96x64 bitmap gets 32.
                    override fun onSuccess() {
                        val bitmap = (mIcon.drawable as BitmapDrawable).bitmap;
                        val roundDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
                        roundDrawable.cornerRadius = max(bitmap.width, bitmap.height) / 2f;
                        roundDrawable.setCircular(true);
                        mIcon.setImageDrawable(roundDrawable);
                    }

                });
        } else {
            mTitle.text = "";
            mUsername.text = "";
            // Cancelling stops an earlier load from filling this reused view after it has been
            // cleared.
            Picasso.get().cancelRequest(mIcon);
            mIcon.setImageBitmap(null);
        }

    }

    fun getAccountName(): String? = mAccount?.name;

}
