/*
 * Builds the JSON request objects for the Google Pay API, version 2.0. Each property getter
 * creates a new object on every access. Because of this, a request can add keys to its pieces
 * without changing what other requests see. isReadyToPayRequest combines the base request with the
 * bare card method. paymentDataRequest adds a card method that carries a tokenization
 * specification, plus transaction and merchant info.
 */
package tv.zaltato.android.v2.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GooglePay {

    companion object {

        /**
         * A new object on each access, because both requests add allowedPaymentMethods to the
         * result.
         */
        val baseRequest: JSONObject
            get(): JSONObject {
                return JSONObject()
                    .put("apiVersion", 2)
                    .put("apiVersionMinor", 0)
            }

        /**
         * This card method has no tokenizationSpecification, unlike the one in paymentDataRequest.
         */
        val isReadyToPayRequest: JSONObject
            get(): JSONObject {
                return baseRequest
                    .put("allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod))
            }

        /**
         * Shared by both requests. Each access returns a separate instance, so cardPaymentMethod
         * can extend it safely.
         */
        val baseCardPaymentMethod: JSONObject
            get(): JSONObject {
                return JSONObject().put("type", "CARD").put(
                    "parameters",
                    JSONObject()
                        .put("allowedAuthMethods", allowedCardAuthMethods)
                        .put("allowedCardNetworks", allowedCardNetworks)
                )
            }

        val allowedCardAuthMethods: JSONArray
            get(): JSONArray {
                return JSONArray()
                    .put("PAN_ONLY")
                    .put("CRYPTOGRAM_3DS")
            }

        val allowedCardNetworks: JSONArray
            get(): JSONArray {
                return JSONArray()
                    .put("AMEX")
                    .put("DISCOVER")
                    .put("JCB")
                    .put("MASTERCARD")
                    .put("VISA")
            }

        /**
         * Describes the request used to start a payment.
         */
        val paymentDataRequest: JSONObject
            get(): JSONObject {
                // Inside the companion, the class name refers to the companion object itself.
                val def = GooglePay
                val paymentDataRequest = def.baseRequest
                paymentDataRequest
                    .put(
                        "allowedPaymentMethods", JSONArray().put(def.cardPaymentMethod)
                    )
                paymentDataRequest.put("transactionInfo", transactionInfo)
                paymentDataRequest.put("merchantInfo", merchantInfo)
                return paymentDataRequest
            }

        /**
         * Card representation used in all requests.
         */
        @get:Throws(JSONException::class)
        private val cardPaymentMethod: JSONObject
            get() {
                val def = GooglePay
                // This is a new object, so adding tokenizationSpecification does not reach the
                // method used in isReadyToPayRequest.
                val cardPaymentMethod = def.baseCardPaymentMethod
                cardPaymentMethod.put("tokenizationSpecification", def.tokenizationSpecification)
                return cardPaymentMethod
            }

        val tokenizationSpecification: JSONObject
            get() {
                return JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", JSONObject()
                        .put("gateway", "example")
                        .put("gatewayMerchantId", "exampleMerchantId")
                    )
            }

        /*
         * getTransactionInfo provides the details of total price of the transaction
         */
        private val transactionInfo: JSONObject
            private get() {
                val transactionInfo = JSONObject()
                // The price is put as a string, and FINAL marks the total as fixed.
                transactionInfo.put("totalPrice", "12.34")
                transactionInfo.put("totalPriceStatus", "FINAL")
                transactionInfo.put("currencyCode", "UAH")
                return transactionInfo
            }

        /*
     * getMerchantInfo provides information about the merchant
     */
        private val merchantInfo: JSONObject
            private get() = JSONObject().put("merchantName", "Example Merchant")
    }
}
