package com.telvofen.time.core.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Field names come from the SerializedName keys, and a key missing from the payload is meant to
 * take the listed default, e.g. no HeaderPrefix gives "dte-".
 */
@Parcelize
data class ServerCapabilitiesData (
        @SerializedName("Version")
        val version: String = "7.0.0.1234",

        @SerializedName("CompressContent")
        val isCompressContent: Boolean = true,

        @SerializedName("HeaderPrefix")
        val headerPrefix: String = "dte-",

        @SerializedName("OauthAuthentication")
        val isOAuthAuthentication: Boolean = false,

        @SerializedName("SingleDatabase")
        val isSingleDatabase: Boolean = false,

        @SerializedName("Templates")
        val isTemplates: Boolean = true,

        @SerializedName("CaptureExclusion")
        var isCaptureExclusion: Boolean = DEFAULT_CAPTURE_EXCLUSION,

        @SerializedName("CaptureContactExclusion")
        var isCaptureContactExclusion: Boolean = DEFAULT_CAPTURE_CONTACT_EXCLUSION,

        @SerializedName("InstantSearch")
        val instantSearch: Boolean = true,

        @SerializedName("SingleInterval")
        val isSingleInterval: Boolean = false,

        @SerializedName("SingleTimekeeper")
        val isSingleTimeKeeper: Boolean = false,

        @SerializedName("MinSupportedClient")
        val minSupportedClient: Float = 0.0f,

        @SerializedName("MaxSupportedClient")
        val maxSupportedClient: Float = 99.99f,

        @SerializedName("ForgotCredentials")
        val forgotCredentials: Boolean = false
) : Parcelable {

    /**
     * Shared defaults for the two mutable exclusion flags, so other code can restore them without
     * building a new instance.
     */
    companion object {
        const val DEFAULT_CAPTURE_EXCLUSION: Boolean = true
        const val DEFAULT_CAPTURE_CONTACT_EXCLUSION: Boolean = true
    }
}
