package data

import domain.TwoFactorUseCase
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.cabinet.profile.fragments.State

/** The two-factor state from the main version's profile (MeData): the phone that codes go to. */
class TwoFactorUseCaseImpl @Inject constructor() : TwoFactorUseCase {
    override suspend fun loadState(): State = suspendCancellableCoroutine { cont ->
        MeData.getProfile(object : MeData.Callback {
            override fun success() = cont.resume(State(MeData.meProfile().phone?.takeIf { it.isNotEmpty() }))
            override fun error(message: String?) = cont.resume(State(null))
        })
    }
}
