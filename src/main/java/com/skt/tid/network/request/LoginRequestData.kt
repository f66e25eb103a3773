/*
 * Holds the parameters of one login request (redirect URI, state, nonce, authorization code and
 * code verifier) and moves them between Android components as a Parcelable or Serializable. Each
 * new instance starts with fresh random state and nonce values. The parcel constructor restores
 * fields in the same order that writeToParcel writes them.
 */
package com.skt.tid.network.request

import android.os.Parcel
import android.os.Parcelable
import com.skt.tid.constants.LoginType
import java.io.Serializable
import java.security.SecureRandom

class LoginRequestData @JvmOverloads constructor(
  var redirectUri: String?,
  val useUserAgentForIVI: Boolean = false
) : Parcelable, Serializable {
  /**
   * Each new instance draws its own random value here; the parcel constructor then overwrites it
   * with the saved one.
   */
  var state: String = randomValue()
  var nonce: String = randomValue()
  var authCode: String? = null
  var codeVerifier: String? = null
  var providerLoginType = LoginType.ID_PWD_LOGIN

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<LoginRequestData> {
      override fun createFromParcel(parcel: Parcel): LoginRequestData {
        return LoginRequestData(parcel)
      }

      override fun newArray(size: Int): Array<LoginRequestData?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Formats 16 SecureRandom bytes as two lowercase hex digits each, which gives a 32-character
     * string.
     */
    private fun randomValue(): String {
      val bytes = ByteArray(16)
      SecureRandom().nextBytes(bytes)
      return bytes.joinToString("") { "%02x".format(it) }
    }
  }

  /**
   * The read order must match writeToParcel exactly; changing one side alone shifts every later
   * field.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString(),
    parcel.readByte() != 0.toByte()
  ) {
    state = parcel.readString().toString()
    nonce = parcel.readString().toString()
    authCode = parcel.readString()
    codeVerifier = parcel.readString()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(redirectUri)
    parcel.writeByte(if (useUserAgentForIVI) 1 else 0)
    parcel.writeString(state)
    parcel.writeString(nonce)
    parcel.writeString(authCode)
    parcel.writeString(codeVerifier)
  }

  override fun describeContents(): Int {
    return 0
  }
}
