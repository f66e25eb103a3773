// Stand-in for the T-ID sign-in SDK's exception types.
package com.skt.tid.exception

class EmptyResponseException : Exception("empty response")

class ResponseParseException @JvmOverloads constructor(cause: Throwable? = null) : Exception("response parse error", cause)

class EncryptionException(cause: Throwable) : Exception(cause)

class DecryptionException(cause: Throwable) : Exception(cause)
