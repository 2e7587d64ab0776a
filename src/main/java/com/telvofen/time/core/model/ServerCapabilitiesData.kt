/*
 * Holds server capability settings whose JSON keys come from the SerializedName annotations, with
 * Kotlin defaults used for any argument omitted in code. The object travels between Android
 * components as a Parcelable through writeToParcel and the companion CREATOR. Both must handle
 * fields in one fixed order and type: version string, compress flag as an int, header prefix
 * string, eight flags as ints, two floats, then forgotCredentials as an int. Adding or reordering
 * a field means changing both sides the same way.
 */
package com.telvofen.time.core.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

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

    companion object {
        /**
         * Defaults for the two capture flags, which are the only mutable properties.
         */
        const val DEFAULT_CAPTURE_EXCLUSION: Boolean = true
        const val DEFAULT_CAPTURE_CONTACT_EXCLUSION: Boolean = true

        // Written by hand: the Parcelize compiler plugin does not run in this build.
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServerCapabilitiesData> {
            // Reads in exactly the order writeToParcel writes, turning each int back to a boolean
            // where any nonzero value is true; the !! on both strings throws if a null string is
            // read.
            override fun createFromParcel(p: Parcel) = ServerCapabilitiesData(p.readString()!!, p.readInt() != 0,
                    p.readString()!!, p.readInt() != 0, p.readInt() != 0, p.readInt() != 0, p.readInt() != 0,
                    p.readInt() != 0, p.readInt() != 0, p.readInt() != 0, p.readInt() != 0, p.readFloat(),
                    p.readFloat(), p.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<ServerCapabilitiesData>(size)
        }
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    override fun describeContents() = 0

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(version)
        p.writeInt(if (isCompressContent) 1 else 0)
        p.writeString(headerPrefix)
        // These eight flags are written in list order, matching the eight boolean reads between
        // headerPrefix and the first float in createFromParcel.
        listOf(isOAuthAuthentication, isSingleDatabase, isTemplates, isCaptureExclusion, isCaptureContactExclusion,
                instantSearch, isSingleInterval, isSingleTimeKeeper).forEach { p.writeInt(if (it) 1 else 0) }
        // The supported client range goes as two floats, then forgotCredentials last, matching the
        // final three reads.
        p.writeFloat(minSupportedClient)
        p.writeFloat(maxSupportedClient)
        p.writeInt(if (forgotCredentials) 1 else 0)
    }
}
