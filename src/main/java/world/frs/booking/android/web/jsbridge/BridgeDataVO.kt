/*
 * Gson model of the JSON that turns web back-press handling on or off.
 */
package world.frs.booking.android.web.jsbridge

import com.google.gson.annotations.SerializedName

class BridgeDataVO {
    @SerializedName("enabled")
    public val enabled: Boolean? = false
}
