/*
 * Tests the ayah home-screen widget and its AyahPlayer service. The app sets a JSON ayah through
 * GarsanexWidget.setAyah, and the widget draws its texts as images whose content descriptions the
 * tests read. Tapping play starts AyahPlayer, which plays the file through MediaPlayer and lights
 * each Arabic word as its time passes. Playback stops on the notice's stop action, a second tap,
 * focus loss, a read error or the cue's end. The Ink shadow records canvas runs so the lit word
 * can be found by colour, and the main looper is advanced by hand to move time.
 */
package app.garsanex.widget

import android.appwidget.AppWidgetManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.garsanex.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AyahWidgetTest.Ink::class, InkPaint::class])
class AyahWidgetTest {
    /**
     * Getters, so each use reads the current application and its shadows.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))
    private val main get() = shadowOf(Looper.getMainLooper())
    private val host = startApp()
    /**
     * The shadow of the latest MediaPlayer created, set by the listener in placed; tests keep a
     * reference to tell players apart across taps.
     */
    private var player: ShadowMediaPlayer? = null

    /**
     * One cue runs from 0 to 4000 ms, and words 1 to 4 start at 0, 1000, 2000 and 3000 ms. more is
     * spliced in before the closing brace, and audio may be left empty.
     */
    private fun ayah(more: String = "", audio: String = "/q/1.mp3") = """{"key":"1:1","reference":"Al-Fatiha 1:1",
        "arabic":["$ARABIC"],"translation":"In the name of God","eyebrow":"Ayah","playLabel":"Play","stopLabel":"Stop",
        "audio":{"file":"$audio","cues":[[0,4000]],"words":[[[0,1],[1000,2],[2000,3],[3000,4]]]}$more}"""

    /** The texts shown, top to bottom. */
    private fun shown(v: View) = listOf(R.id.eyebrow_art, R.id.lead_art, R.id.arabic_art, R.id.translation_art, R.id.reference_art)
        .map { v.findViewById<ImageView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.contentDescription.toString() }

    /** The Arabic word drawn in cream, if any. */
    private fun lit(v: View) = Regex("\\|([^|]+)#fff6ecd8").find(
        shadowOf((v.findViewById<ImageView>(R.id.arabic_art).drawable as BitmapDrawable).bitmap).description)?.groupValues?.get(1)

    private fun play(v: View) = v.findViewById<ImageView>(R.id.play)

    /**
     * The icon is compared by the resource it was created from.
     */
    private fun assertPlay(v: View, icon: Int, label: String) {
        assertEquals(View.VISIBLE, play(v).visibility)
        assertEquals(icon, shadowOf(play(v).drawable).createdFromResId)
        assertEquals(label, play(v).contentDescription)
    }

    /** Taps [id] and returns the link of the activity it opens. */
    private fun opens(v: View, id: Int): String? {
        v.findViewById<View>(id).performClick()
        // The click's activity start is taken from the shadow application, and its link is the
        // data string.
        return shadowOf(ctx).nextStartedActivity.dataString
    }

    /** Taps the play button; the system starts AyahPlayer with the intent it carries. */
    private fun tap(v: View, c: ServiceController<AyahPlayer>? = null): ServiceController<AyahPlayer> {
        // The click records the service start it asks for, and the test delivers that intent
        // itself.
        play(v).performClick()
        val i = shadowOf(ctx).nextStartedService
        // Without c a new AyahPlayer is built and created; with c the same instance gets the
        // intent, as when a running service is started again.
        return (c?.withIntent(i) ?: Robolectric.buildService(AyahPlayer::class.java, i).create()).startCommand(0, 1)
    }

    /** Places a widget, then the app sets [json] as its ayah; the device can play /q/1.mp3 (4.5 s). */
    private fun placed(json: String?): View {
        // /q/1.mp3 lasts 4500 ms with no preparation delay, and every MediaPlayer created is
        // captured into player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/q/1.mp3"), ShadowMediaPlayer.MediaInfo(4500, 0))
        ShadowMediaPlayer.setCreateListener { _, s -> player = s }
        val id = widgets.createWidget(AyahWidget::class.java, R.layout.ayah_widget)
        // Passing null leaves the widget without any ayah.
        if (json != null) assertEquals(true, host.call("GarsanexWidget", "setAyah", json))
        return widgets.getViewFor(id)
    }

    @Test fun playsTheVerseLightingEachWordAsItsCuePasses() {
        val v = placed(ayah())
        // The eyebrow shows upper-cased, and the lead image stays hidden for a plain verse.
        assertEquals(listOf("AYAH", ARABIC, "In the name of God", "Al-Fatiha 1:1"), shown(v))
        assertPlay(v, R.drawable.ic_play, "Play")
        assertNull(lit(v))
        val c = tap(v)
        // The service goes foreground at once. The notice takes the eyebrow as given, not
        // upper-cased, the reference as text and a single Stop action.
        val note = shadowOf(c.get()).lastForegroundNotification
        assertEquals("Ayah", note.extras.getString("android.title"))
        assertEquals("Al-Fatiha 1:1", note.extras.getString("android.text"))
        assertEquals("Stop", note.actions.single().title)
        // Idling lets the player prepare and start.
        main.idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(DataSource.toDataSource("/q/1.mp3"), player!!.dataSource)
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, player!!.audioAttributes.contentType)
        assertPlay(v, R.drawable.ic_stop, "Stop")
        // At 0 ms the first word's time has come, so it is drawn in cream.
        assertEquals("بسم", lit(v))
        main.idleFor(Duration.ofMillis(1000))
        assertEquals("الله", lit(v))
        // At 4000 ms the only cue has ended and so has the player, before the file's 4500 ms. The
        // button, the highlight and the service all reset.
        main.idleFor(Duration.ofMillis(3000))
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertPlay(v, R.drawable.ic_play, "Play")
        assertNull(lit(v))
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertTrue(shadowOf(c.get()).isForegroundStopped)
    }

    @Test fun theNoticeStopActionOrASecondTapStopsPlaybackOfAScript() {
        // With a script, its Arabic replaces the plain text and its tokens are the words that get
        // lit.
        val v = placed(ayah(""","script":"madinah","scriptArabic":["بِسۡمِ ٱللَّهِ"],"scriptTokens":[["بِسۡمِ","ٱللَّهِ"]]"""))
        assertEquals("بِسۡمِ ٱللَّهِ", shown(v)[1])
        val c = tap(v)
        main.idleFor(Duration.ofMillis(1000))
        // At 1000 ms the second word's time is reached, and the second script token is lit.
        assertEquals("ٱللَّهِ", lit(v))
        // The stop action is a PendingIntent to the service; its saved intent is delivered as a
        // new start command.
        val stop = shadowOf(shadowOf(c.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent
        c.withIntent(stop).startCommand(0, 2)
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        // isPlaying is read through the class, not through one service instance.
        assertFalse(AyahPlayer.isPlaying)
        assertPlay(v, R.drawable.ic_play, "Play")
        // Taps on the same service toggle: this one starts playback again and the next stops it.
        tap(v, c)
        main.idle()
        assertTrue(AyahPlayer.isPlaying)
        tap(v, c)
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertPlay(v, R.drawable.ic_play, "Play")
        // A second tap while the first player still prepares (for 0.5 s) replaces that player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/q/1.mp3"), ShadowMediaPlayer.MediaInfo(4500, 500))
        // Preparation now takes 500 ms and the looper is not idled, so the first player is still
        // preparing at the next tap.
        tap(v, c)
        val first = player!!
        tap(v, c)
        assertEquals(ShadowMediaPlayer.State.END, first.state)
    }

    @Test fun playbackEndsOnLostFocusOrAnUnreadableFile() {
        val v = placed(ayah())
        val c = tap(v)
        main.idle()
        val am = ctx.getSystemService(AudioManager::class.java)
        // A transient focus loss ends playback and gives focus back.
        shadowOf(am).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertPlay(v, R.drawable.ic_play, "Play")
        assertNotNull(shadowOf(am).lastAbandonedAudioFocusRequest)
        // Setting the data source now throws IOException: the tap leaves nothing playing and the
        // service stopping itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/q/1.mp3"), IOException())
        tap(v, c)
        main.idle()
        assertFalse(AyahPlayer.isPlaying)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }

    @Test fun withoutAnAyahItAsksToOpenTheAppAndWithoutAudioPlayOpensTheVerse() {
        val v = placed(null)
        // With no ayah, only the open-app text shows and play is hidden; tapping the widget opens
        // the app's ayah mode link.
        assertEquals(listOf(ctx.getString(R.string.widget_open_app)), shown(v))
        assertEquals(View.GONE, play(v).visibility)
        assertEquals("garsanex://?mode=ayah", opens(v, R.id.root))
        // With an empty audio file play stays visible, but it opens the verse in the app instead
        // of starting AyahPlayer.
        host.call("GarsanexWidget", "setAyah", ayah(audio = ""))
        assertPlay(v, R.drawable.ic_play, "Play")
        assertEquals("garsanex://surah/1?ayah=1&play=1&from=ayah-of-day", opens(v, R.id.play))
        assertNull(shadowOf(ctx).nextStartedService)
    }

    @Test fun whileIdleANightsSignThenAThoughtTakeTheVersesPlace() {
        // The window from 0 to 9e15 contains the current time, so while idle the night is shown,
        // and its key 97:5 builds the play link.
        val night = ""","nights":[{"from":0,"until":9e15,"heading":"Laylat al-Qadr","lead":"Tonight","arabic":"سلام هي",
            "meaning":"Peace it is","reference":"97:5","key":"97:5"}]"""
        val v = placed(ayah(night))
        assertEquals(listOf("LAYLAT AL-QADR", "Tonight", "سلام هي", "Peace it is", "97:5"), shown(v))
        assertEquals("garsanex://surah/97?ayah=5&play=1&from=ayah-of-day", opens(v, R.id.play))
        // A key that is not chapter:verse gives no play button.
        host.call("GarsanexWidget", "setAyah", ayah(night.replace("\"97:5\"}", "\"qadr\"}")))
        assertEquals(View.GONE, play(v).visibility)
        host.call("GarsanexWidget", "setAyah", ayah(night))
        tap(v)
        main.idle()
        // A playing verse takes the night's place.
        assertEquals(listOf("AYAH", ARABIC, "In the name of God", "Al-Fatiha 1:1"), shown(v))
        // 5000 ms runs past the end of playback, so the widget is idle again before thoughts are
        // set.
        main.idleFor(Duration.ofMillis(5000))
        // Before verseAt the thought's question shows under the thoughtText heading; from verseAt
        // on, its verse does.
        fun thought(verseAt: String) = ayah(""","thoughtText":{"question":"Ask","verse":"Verse"},"thoughts":[{"from":0,
            "verseAt":$verseAt,"until":9e15,"question":"What gives you peace?","when":"Fajr","verse":{"key":"13:28",
            "reference":"13:28","arabic":["ألا","بذكر","الله"],"translation":"By remembering God"}}]""")
        host.call("GarsanexWidget", "setAyah", thought("9e15"))
        // The heading is upper-cased, followed by the question and its when. There is no play
        // button, and the root opens the app's bare link.
        assertEquals(listOf("ASK", "What gives you peace?", "Fajr"), shown(v))
        assertEquals(View.GONE, play(v).visibility)
        assertEquals("garsanex://", opens(v, R.id.root))
        host.call("GarsanexWidget", "setAyah", thought("0"))
        // The verse's Arabic words are joined with spaces under the VERSE heading, and play opens
        // 13:28.
        assertEquals(listOf("VERSE", "ألا بذكر الله", "By remembering God", "13:28"), shown(v))
        assertEquals("garsanex://surah/13?ayah=28&play=1&from=ayah-of-day", opens(v, R.id.play))
    }

    /** The screen: each run of text drawn into a bitmap is written into its description with its colour. */
    @Implements(Canvas::class)
    class Ink : ShadowLegacyCanvas() {
        /**
         * Appends the characters from s to e and the paint's colour in hex as |text#colour, which
         * lit() searches for the cream run.
         */
        @Implementation
        protected fun drawTextRun(t: CharSequence, s: Int, e: Int, cs: Int, ce: Int, x: Float, y: Float, rtl: Boolean, p: Paint) =
            appendDescription("|${t.subSequence(s, e)}#${Integer.toHexString(p.color)}")
    }

    private companion object {
        /**
         * The verse's four words; the plain widget shows them as one string.
         */
        const val ARABIC = "بسم الله الرحمن الرحيم"
    }
}
