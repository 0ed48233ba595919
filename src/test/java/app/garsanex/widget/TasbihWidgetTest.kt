/*
 * Drives the tasbih widget through the GarsanexWidget module. set sends the app's windows, targets
 * and counts, tap clicks a ring and runs the looper so the broadcast is handled, and stored reads
 * back what the widget keeps. The tests check counting within the open window, ignoring full rings
 * and stale taps, and reconciling the app's counts with the widget's.
 */
package app.garsanex.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.garsanex.startApp
import com.facebook.react.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasbihWidgetTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val host: ReactHost = startApp()
    /**
     * Made once per test instance; the tests read this one view after each redraw.
     */
    private val widget = shadowOf(AppWidgetManager.getInstance(ctx)).let { it.getViewFor(it.createWidget(TasbihWidget::class.java, R.layout.tasbih_widget)) }

    /** The app's data: [window] open now (or none), the app's [counts] for it. */
    private fun set(window: String?, counts: String = "[0,0,0]") = host.call("GarsanexWidget", "setTasbih",
        """{"windows":[{"key":"fajr","heading":"After Fajr","from":0,"until":${if (window == "fajr") "9e15" else 1}},
        {"key":"dhuhr","heading":"After Dhuhr","from":1,"until":${if (window == "dhuhr") "9e15" else 2}}],"of":[33,33,34],
        "phrases":["SubhanAllah","Alhamdulillah","Allahu Akbar"],"reference":"Muslim 597","counts":{"window":"${window ?: ""}",
        "counts":$counts},"text":{"tap":"Tap a ring","done":"Done","name":"Tasbih"}}""")

    private fun text(id: Int) = widget.findViewById<TextView>(id).text.toString()
    private fun rings() = listOf(R.id.ring1_count, R.id.ring2_count, R.id.ring3_count).map(::text)
    private fun stored() = host.call("GarsanexWidget", "tasbihCounts")

    private fun tap(ring: Int) {
        // The click sends the ring's tap broadcast, and idling the main looper lets the widget
        // handle it before the checks.
        widget.findViewById<View>(listOf(R.id.ring1_tap, R.id.ring2_tap, R.id.ring3_tap)[ring]).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aRingTapInTheOpenWindowCountsOne() {
        assertEquals(true, set("fajr", "[32,0,5]"))
        assertEquals("AFTER FAJR", text(R.id.heading))
        assertEquals(listOf("32", "0", "5"), rings())
        assertEquals("Tap a ring · Muslim 597", text(R.id.footer))
        tap(0)
        // 32 plus one reaches ring one's target of 33, so it shows a tick, full progress and its
        // full marker.
        assertEquals(listOf("✓", "0", "5"), rings())
        assertEquals(33, widget.findViewById<ProgressBar>(R.id.ring1).progress)
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.ring1_full).visibility)
        assertEquals("""{"window":"fajr","counts":[33,0,5]}""", stored())
    }

    @Test fun aFullRingOrAnotherWindowCountsNothing() {
        set("fajr", "[33,0,0]")
        // Ring one is already at its target, so this tap is dropped.
        tap(0)
        tap(1)
        assertEquals("""{"window":"fajr","counts":[33,1,0]}""", stored())
        // A tap drawn for fajr that lands once dhuhr is open.
        val late = Intent(shadowOf(ctx).broadcastIntents.last())
        set("dhuhr")
        // The copied fajr tap arrives while dhuhr is open and changes nothing; dhuhr's counts come
        // from the app.
        ctx.sendBroadcast(late)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""{"window":"dhuhr","counts":[0,0,0]}""", stored())
        assertEquals(listOf("0", "0", "0"), rings())
        set(null)
        // With no window open each ring shows its target, and a tap opens the app instead of
        // counting.
        assertEquals(listOf("33", "33", "34"), rings())
        assertEquals(ctx.getString(R.string.widget_run_out), text(R.id.footer))
        widget.findViewById<View>(R.id.ring1_tap).performClick()
        assertEquals("garsanex://?mode=prayer", shadowOf(ctx).nextStartedActivity.dataString)
    }

    @Test fun theAppsCountsAreReconciledWithTheWidgets() {
        set("fajr")
        repeat(2) { tap(2) }
        set("fajr", "[1,40,0]")
        // For each ring the larger count wins, capped at its target: 1 over 0, 40 cut to 33, and
        // the widget's 2 kept.
        assertEquals("""{"window":"fajr","counts":[1,33,2]}""", stored())
        set("dhuhr", "[3,0,0]")
        // A new window takes the app's counts as they are.
        assertEquals("""{"window":"dhuhr","counts":[3,0,0]}""", stored())
    }
}
