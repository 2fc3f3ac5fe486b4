package domain

import tv.zaltato.cabinet.profile.fragments.State

/** The account's two-factor sign-in. */
interface TwoFactorUseCase {
    suspend fun loadState(): State
}
