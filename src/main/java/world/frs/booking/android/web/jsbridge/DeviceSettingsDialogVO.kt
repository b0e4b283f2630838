/*
 * Gson model holding the title, message and two button labels for the brightness-permission
 * dialog; absent JSON keys keep their defaults.
 */
package world.frs.booking.android.web.jsbridge

import com.google.gson.annotations.SerializedName

class DeviceSettingsDialogVO {

    @SerializedName("headline")
    val headline: String? = ""

    @SerializedName("copyText")
    val copyText: String? = ""

    @SerializedName("cancelButton")
    val cancelButton: String? = ""

    @SerializedName("submitButton")
    val submitButton: String? = ""
}
