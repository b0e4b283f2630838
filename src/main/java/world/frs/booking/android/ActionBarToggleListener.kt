/*
 * Callback that hands nullable TopBarVO data to whoever toggles the action bar.
 */
package world.frs.booking.android

import world.frs.booking.android.web.jsbridge.TopBarVO

interface ActionBarToggleListener {
    fun onToggleActionBar(data: TopBarVO?)
}
