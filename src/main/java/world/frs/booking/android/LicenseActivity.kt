/*
 * Shows the license list inherited from LibsActivity, with a close icon as the up indicator and an
 * action bar in the primary color. Pressing up closes the screen the same way back does.
 */
package world.frs.booking.android

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.mikepenz.aboutlibraries.ui.LibsActivity

class LicenseActivity : LibsActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            // Calling mutate gives this screen its own copy of the drawable state, so changes here
            // do not reach other users of ic_close.
            supportActionBar.setHomeAsUpIndicator(
                ContextCompat.getDrawable(this, R.drawable.ic_close)?.mutate()
            )
            supportActionBar.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(applicationContext, R.color.colorPrimary)
                )
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up is routed to back, so the screen finishes instead of navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
