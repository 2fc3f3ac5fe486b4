/*
 * Returns the profile string from Auth, which the caller parses as JSON and treats as a failed
 * fetch when null.
 */
package tv.zaltato.android.ui.right.profile

import tv.zaltato.android.internal.Auth

suspend fun fetchProfileCoroutine(): String? = Auth.getProfileName()
