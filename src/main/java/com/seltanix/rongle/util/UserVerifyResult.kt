/*
 * Sealed set of verification outcomes: one singleton object per fixed status, plus ServerError,
 * which carries an optional server message.
 */
package com.seltanix.rongle.util

sealed class UserVerifyResult {
    object Success : UserVerifyResult()
    object NotLoggedIn : UserVerifyResult()
    object NetworkError : UserVerifyResult()
    object DataParseError : UserVerifyResult()
    object LocalCredentialInvalid : UserVerifyResult()
    object DetectionFailed : UserVerifyResult()
    object DeviceOrLoginTimeMismatch : UserVerifyResult()
    data class ServerError(val message: String?) : UserVerifyResult()
}
