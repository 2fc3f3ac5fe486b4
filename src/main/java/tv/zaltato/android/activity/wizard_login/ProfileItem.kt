/*
 * A ConstraintLayout row that shows one account's title and icon and remembers the position it was
 * bound to. onFinishInflate looks up the two child views, so bind can only run after inflation has
 * finished. bind picks the icon from the account: a fixed drawable, the signed-in avatar from
 * Auth, a bitmap already held on the account, or a logo loaded through Picasso. Bitmaps are shown
 * as circles through getRoundBitmap.
 */
package tv.zaltato.android.activity.wizard_login

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.data.AccountData

class ProfileItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Stays -1 until bind is first called.
     */
    private var mIndex = -1
    private lateinit var mTitle: TextView
    private lateinit var mIcon: ImageView

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Both fields are lateinit, so calling bind before inflation finishes throws
        // UninitializedPropertyAccessException.
        mTitle = findViewById(R.id.title)
        mIcon = findViewById(R.id.icon)
    }

    fun bind(account: AccountData?, index: Int) {
        mIndex = index

        if (account != null) {
            mTitle.text = account.account_description
            // With no provider logo, partner accounts get a fixed icon, and others show the Auth
            // avatar or the fallback logo.
            if (account.provider_logo == null) {
                if (account.partner)
                    mIcon.setImageResource(R.drawable.account_me)
                else {
                    // Read once into a local, so the null check and the use see the same value.
                    val avatar = Auth.avatar
                    if (avatar == null)
                        mIcon.setImageResource(R.drawable.logo_atv)
                    else
                        mIcon.setImageDrawable(getRoundBitmap(avatar))
                }
            } else {
                // A bitmap the account already holds is used directly, with no download.
                if (account.provider_bitmap != null)
                    mIcon.setImageDrawable(getRoundBitmap(account.provider_bitmap!!))
                else {
                    // The load runs asynchronously, and the callback runs only after Picasso has
                    // put the image into mIcon.
                    Picasso
                        .get()
                        .load(account.provider_logo)
                        .into(mIcon, object : Callback {
                            override fun onSuccess() {
                                // The loaded image is read back out of mIcon so that it can be
                                // replaced by a round version.
                                val img =
                                    mIcon.drawable as BitmapDrawable
                                val bitmap = img.bitmap
                                mIcon.setImageDrawable(getRoundBitmap(bitmap))
                            }

                            // A failed download falls back to the same icon that partner accounts
                            // use.
                            override fun onError(e: Exception?) {
                                mIcon.setImageResource(R.drawable.account_me)
                            }
                        })
                }
            }
        } else {
            // A null account clears both views, so a reused row keeps nothing from the account it
            // showed before.
            mTitle.text = ""
            mIcon.setImageBitmap(null)
        }
    }

    private fun getRoundBitmap(imageBitmap: Bitmap): RoundedBitmapDrawable {
        // The drawable is created with this view's resources, so it draws at the screen density;
        // anti-aliasing smooths the round edge.
        val drawable = RoundedBitmapDrawableFactory.create(resources, imageBitmap)
        drawable.setAntiAlias(true)
        drawable.cornerRadius = Math.max(imageBitmap.width, imageBitmap.height) / 2f
        // Circular last, since setting the corner radius turns it off; a 120x80 bitmap gives 40f.
        drawable.isCircular = true
        return drawable
    }

    /**
     * Returns the index from the last bind, or -1 if bind was never called.
     */
    fun getIndex() = mIndex
}
