/*
 * A bound mutable property reference to a Splash's mProgressView. get and set read and write the
 * field on the bound Splash, and name, signature and owner describe it as Splash's
 * getMProgressView property.
 */
package tv.zaltato.android.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import tv.zaltato.android.view.ProgressSvgView

internal class SplashInitializeFinishProperty(receiver: Splash) :
    MutablePropertyReference0(receiver) {

    override fun get(): Any? = (receiver as Splash).mProgressView
    /**
     * A value that is not a ProgressSvgView fails the cast and throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as Splash).mProgressView = value as ProgressSvgView
    }

    override val name: String
        get() = "mProgressView"

    override fun getSignature(): String {
        return "getMProgressView()Ltv/zaltato/android/view/ProgressSvgView;"
    }

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Splash::class.java)
}
