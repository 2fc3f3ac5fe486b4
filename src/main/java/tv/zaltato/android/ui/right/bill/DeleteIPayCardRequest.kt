/*
 * Builds a request with Auth.createSecondaryRequest, calls deleteCard on Purse/IPayCardManager
 * with the card's alias, and suspends for the response.
 */
package tv.zaltato.android.ui.right.bill

import tv.zaltato.android.internal.Auth
import rpc.ApiRequest.ApiResponse

suspend fun deleteIPayCardRequest(card: BillModel.IPayCard): ApiResponse {
    val request = Auth.createSecondaryRequest()

    request.call(
        "Purse/IPayCardManager",
        "deleteCard",
        arrayOf(
            card.alias
        )
    )

    return request.execute()
}
