/*
 * Drives the prayer widget through the app's GarsanexWidget module and checks four things: what
 * the launcher shows, the colour each text is drawn in, the notices posted and the alarm armed.
 * Each test places widgets of chosen sizes through the shadow AppWidgetManager. It then sends a
 * schedule or iftar entries as JSON, timed in minutes from [now]. Order matters, because [at]
 * reads the [now] that [schedule] last set. Ink records draw colours in a map that all tests
 * share, [grant] empties it, and [blank] resets a widget's view so a later redraw can be told
 * apart from an earlier one.
 */
package app.garsanex.widget

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import app.garsanex.MainActivity
import app.garsanex.startApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowPaint

/** Records the colour each text is drawn in (legacy graphics draw no pixels). */
@Implements(Canvas::class)
class Ink : ShadowLegacyCanvas() {
    @Implementation
    override fun drawText(t: CharSequence, s: Int, e: Int, x: Float, y: Float, p: Paint) {
        // Keyed by the drawn substring, so the same text drawn twice keeps only its last colour.
        colors[t.substring(s, e)] = p.color
    }

    companion object { val colors = HashMap<String, Int>() }
}

/** Lets Paint.set copy the colour, as the native one does. */
@Implements(Paint::class)
class InkPaint : ShadowPaint() {
    @Implementation
    protected fun set(src: Paint) = __constructor__(src)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Ink::class, InkPaint::class])
class PrayerWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(app)
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val am = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * startApp gives the host whose call reaches the app's modules; JUnit builds a new test
     * instance, and so a new host, for each test.
     */
    private val host = startApp()
    /**
     * Set by schedule; until then at counts from 0.
     */
    private var now = 0L

    /**
     * The notices under test need the notification permission, and Ink's map is static, so it is
     * emptied before each test.
     */
    @Before fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Ink.colors.clear()
    }

    /**
     * Minutes from now to epoch milliseconds, e.g. at(10) is now + 600000.
     */
    private fun at(min: Int) = now + min * 60_000L

    /** Fajr, Dhuhr, Asr, Maghrib, Isha at these minutes from now (T0..T4 their times). */
    private fun schedule(vararg m: Int = intArrayOf(-300, -120, -30, 10, 200), fast: Boolean = true, text: String = "") {
        // Taken once, so every time in the JSON and the later at() checks share one base.
        now = System.currentTimeMillis()
        val prayers = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha").mapIndexed { i, n ->
            """{"id":"${n.lowercase()}","name":"$n","at":${at(m[i])},"text":"T$i"}"""
        }
        // The templates use {prayer}, {duration}, {m} and {time}; text starts with a comma so it
        // adds keys to the text object. Sunrise sits 250 minutes back.
        host.call("GarsanexWidget", "setSchedule", """{"place":"Leeds","hijri":"1 Ramadan","days":[{"date":"d",
            "sunrise":${at(-250)},"fast":$fast,"prayers":$prayers}],"text":{"beginsIn":"{prayer} in {duration}",
            "minutes":"{m}m","now":"Now","fast":"Fast ends {time}","noticeTitle":"{prayer} at {time}"$text}}""")
    }

    /**
     * Each entry runs from from to until, with the iftar time at in between; the done texts take
     * over after at.
     */
    private fun iftar(from: Int, at: Int, until: Int) = host.call("GarsanexWidget", "setIftar",
        """{"entries":[{"id":"i","from":${at(from)},"at":${at(at)},"until":${at(until)},"title":"Iftar",
        "body":"Soon","doneTitle":"Fast broken","doneBody":"Dua","reference":"Abu Dawud"}]}""")

    /**
     * The defaults give a small widget; the tests use a width of 300 for the wide rows and a
     * height of 200 for the hero lines.
     */
    private fun place(w: Int = 110, h: Int = 80): Int =
        shadowOf(mgr).createWidget(PrayerWidget::class.java, R.layout.prayer_widget_small).also {
            mgr.updateAppWidgetOptions(it, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h)
            })
        }

    /** What the widget shows in an art view: its text, or null when hidden. */
    private fun shown(id: Int, art: Int): String? = shadowOf(mgr).getViewFor(id).findViewById<View>(art)
        .takeIf { it.visibility == View.VISIBLE }?.contentDescription?.toString()

    /**
     * The first posted notice on the channel, or null once it is cancelled.
     */
    private fun notice(channel: String) = nm.allNotifications.firstOrNull { it.channelId == channel }
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Maghrib is the next prayer, 10 minutes off, so both sizes show its countdown in gold and its
     * notice is posted.
     */
    @Test fun setScheduleDrawsSmallAndWideWidgetsAndPostsTheNotice() {
        val small = place()
        val wide = place(w = 300)
        schedule()
        assertEquals("MAGHRIB", shown(small, R.id.prayer_art))
        assertEquals("T3", shown(small, R.id.time_art))
        assertEquals("Maghrib in 10m", shown(small, R.id.line_art))
        assertEquals("1 Ramadan", shown(wide, R.id.hijri_art))
        assertEquals("Maghrib in 10m", shown(wide, R.id.line_art))
        assertEquals(GOLD, Ink.colors["Maghrib in 10m"])
        assertEquals("Maghrib at T3", notice("prayer-window-v1")!!.title())
    }

    @Test fun outsideTheWindowTheCountdownIsPlainAndTheNoticeCancelled() {
        place()
        schedule()
        // Moving Maghrib to 45 minutes out draws the countdown plain and removes the notice that
        // the first call posted.
        schedule(-300, -120, -30, 45, 200)
        assertEquals(CREAM_3, Ink.colors["Maghrib in 45m"])
        assertNull(notice("prayer-window-v1"))
    }

    /**
     * With Asr begun 5 minutes ago the hero shows it as ongoing plus the countdown to Maghrib;
     * with Asr 30 minutes back it moves on to Maghrib itself.
     */
    @Test fun heroLinesShowTheOngoingPrayerThenTheNext() {
        val id = place(h = 200)
        val hero = ""","inDuration":"in {duration}","next":"Next","began":"Began","begins":"Begins""""
        schedule(-300, -120, -5, 10, 200, text = hero)
        assertEquals(listOf("Leeds", "NOW", "ASR", "BEGAN T2", "Maghrib in 10m"),
            ARTS.map { shown(id, it) })
        schedule(text = hero)
        assertEquals(listOf("Leeds", "NEXT", "MAGHRIB", "BEGINS T3", "in 10m"), ARTS.map { shown(id, it) })
        assertEquals(GOLD, Ink.colors["in 10m"])
    }

    @Test fun wideRowsMarkPassedCurrentAndNextAndTheFastsProgress() {
        val id = place(w = 300)
        schedule()
        assertEquals(listOf("FAJR", "DHUHR", "Now", "MAGHRIB", "ISHA"),
            listOf(R.id.p1n_art, R.id.p2n_art, R.id.p3n_art, R.id.p4n_art, R.id.p5n_art).map { shown(id, it) })
        // Passed, current, next and later prayers each get their own name colour, while the times
        // of the next and later prayers share one.
        assertEquals(listOf(GOLD_LINE, GOLD, AQUA, CREAM_3),
            listOf("FAJR", "Now", "MAGHRIB", "ISHA").map { Ink.colors[it] })
        assertEquals(listOf(GOLD_LINE, GOLD, CREAM, CREAM), listOf("T0", "T2", "T3", "T4").map { Ink.colors[it] })
        val fast = shadowOf(mgr).getViewFor(id).findViewById<ProgressBar>(R.id.fast)
        // The fast runs from Fajr (-300) to Maghrib (+10): 300 of 310 minutes gone gives 300000 /
        // 310 = 967 per mille.
        assertEquals(300 * 1000 / 310, fast.progress)
        assertEquals("Fast ends T3", fast.contentDescription)
        // The bar's parent row is the one hidden when the day has no fast.
        assertEquals(View.VISIBLE, (fast.parent as View).visibility)
        schedule(fast = false)
        assertEquals(View.GONE, shadowOf(mgr).getViewFor(id).findViewById<View>(R.id.fast_row).visibility)
    }

    @Test fun noScheduleAsksToOpenTheAppAndAnEndedOneHasRunOut() {
        val id = place()
        assertEquals("Open the app to set up", shown(id, R.id.message_art))
        // With every prayer already past the schedule has run out, and the countdown line is
        // hidden.
        schedule(-300, -240, -180, -120, -60)
        assertEquals("Schedule ran out — open the app", shown(id, R.id.message_art))
        assertNull(shown(id, R.id.line_art))
    }

    @Test fun aRedrawArmsTheTimerAtTheNextMinuteAndItsFiringRedraws() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val id = place()
        schedule()
        val alarm = am.peekNextScheduledAlarm()!!
        // A zero window length means an exact alarm.
        assertEquals(0L, alarm.windowLengthMs)
        // The trigger lands on whole minutes before Maghrib: less than a minute ahead, with the
        // same seconds as at(10).
        assertEquals(0L, (at(10) - alarm.triggerAtTime) % 60_000)
        assertTrue(alarm.triggerAtTime - now in 1..60_000)
        // Blanked first, so the text below can only come from the redraw that the alarm triggers.
        blank(id)
        am.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Maghrib in 10m", shown(id, R.id.line_art))
    }

    @Test fun theTimerIsInexactWithoutConsentFollowsIftarAndIsOffWithNoWidget() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // With the schedule over, the only upcoming time is the iftar entry's start at now + 5
        // minutes.
        schedule(-300, -240, -180, -120, -60)
        iftar(5, 20, 60)
        // No widget is placed yet, so no timer is armed.
        assertNull(am.peekNextScheduledAlarm())
        place()
        val alarm = am.peekNextScheduledAlarm()!!
        assertEquals(at(5), alarm.triggerAtTime)
        // Without exact-alarm consent the alarm gets the heuristic window of an inexact one.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)
    }

    @Test fun setIftarCountsDownThenShowsTheDoneTextsAndIsGoneOutsideItsEntry() {
        schedule()
        assertEquals("Maghrib at T3", notice("prayer-window-v1")!!.title())
        // Inside the entry and before its iftar time, the notice counts down to at and replaces
        // the prayer notice.
        iftar(-20, 10, 60)
        val n = notice("iftar-countdown-v1")!!
        assertEquals("Iftar", n.title())
        assertEquals("Soon", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(at(10), n.`when`)
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
        assertNull(notice("prayer-window-v1"))
        // Past the iftar time but before until, the done texts show, with the reference as
        // subtext.
        iftar(-40, -10, 60)
        val done = notice("iftar-countdown-v1")!!
        assertEquals("Fast broken", done.title())
        assertEquals("Abu Dawud", done.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        // until has already passed, so the notice is removed.
        iftar(-60, -30, -1)
        assertNull(notice("iftar-countdown-v1"))
    }

    @Test fun aNoticeTapInTheLaunchIntentIsHandedOutOnceAndWidgetsAreCounted() {
        assertEquals(0, host.call("GarsanexWidget", "widgetCount"))
        place()
        place(w = 300)
        assertEquals(2, host.call("GarsanexWidget", "widgetCount"))
        schedule()
        // The intent the notice would launch; starting MainActivity with it stores the tap for JS.
        val tap = shadowOf(notice("prayer-window-v1")!!.contentIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val taken = JSONObject(host.call("GarsanexWidget", "takeNoticeTap") as String)
        assertEquals("maghrib", taken.getString("prayer"))
        assertEquals(at(10), taken.getLong("at"))
        // A second take returns an empty string, so the tap is handed out only once.
        assertEquals("", host.call("GarsanexWidget", "takeNoticeTap"))
    }

    @Test fun bootReceiverRedrawsOnItsFourBroadcastsOnly() {
        val id = place()
        schedule()
        // Screen on is sent too, and it must leave the blanked view untouched.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_SCREEN_ON)) {
            blank(id)
            app.sendBroadcast(Intent(action).setClass(app, BootReceiver::class.java))
            shadowOf(Looper.getMainLooper()).idle()
            // The action is the assertion message, naming the broadcast that failed.
            assertEquals(action, if (action == Intent.ACTION_SCREEN_ON) null else "Maghrib in 10m",
                shown(id, R.id.line_art))
        }
    }

    /** The launcher shows the bare layout until the app draws again. */
    private fun blank(id: Int) {
        // Views are recreated instead of reapplied, so the bare layout replaces the drawn view.
        shadowOf(mgr).setAlwaysRecreateViewsDuringUpdate(true)
        mgr.updateAppWidget(id, android.widget.RemoteViews(app.packageName, R.layout.prayer_widget_small))
        // The line is hidden in the bare layout, so shown() gives null until the app draws again.
        assertNull(shown(id, R.id.line_art))
    }

    private companion object {
        const val GOLD = 0xFFF5C27C.toInt()
        const val AQUA = 0xFF6FE0EF.toInt()
        const val GOLD_LINE = 0xFFC9A96E.toInt()
        const val CREAM = 0xFFF6ECD8.toInt()
        const val CREAM_3 = 0xFFAAA395.toInt()
        /**
         * The hero views, in the order heroLinesShowTheOngoingPrayerThenTheNext lists their texts.
         */
        val ARTS = listOf(R.id.place_art, R.id.prayer_art, R.id.time_art, R.id.line_art, R.id.countdown_art)
    }
}
