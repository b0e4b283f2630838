/*
 * Gson model of the native top bar the page asks for: a title plus an optional button label and
 * URL.
 */
package world.frs.booking.android.web.jsbridge

import com.google.gson.annotations.SerializedName

class TopBarVO {

    @SerializedName("buttonLabel")
    public val buttonLabel: String? = null

    @SerializedName("buttonUrl")
    public var buttonUrl: String? = null

    @SerializedName("title")
    public var title: String? = null
}
