package app.garsanex.car

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.session.MediaSession
import org.json.JSONObject

/**
 * The phone's now-playing state as JS publishes it, shown to the car as a
 * second media session over a [PhonePlayer]. Car controls go back through
 * the command listener.
 */
object PhoneSession {
    /** One snapshot; [at] is the elapsedRealtime it was received at. */
    class Info(
        val surah: Int,
        val title: String,
        val artist: String,
        val album: String,
        val playing: Boolean,
        val advancing: Boolean,
        val loading: Boolean,
        val ended: Boolean,
        val positionMs: Long,
        val durationMs: Long,
        val rate: Float,
        val hasPrevious: Boolean,
        val previousName: String,
        val hasNext: Boolean,
        val nextName: String,
        val at: Long
    )

    @Volatile private var info: Info? = null
    @Volatile private var onCommand: ((action: String, positionMs: Long) -> Unit)? = null
    @Volatile private var onAudio: ((kind: String, resume: Boolean) -> Unit)? = null
    @Volatile private var onCleared: (() -> Unit)? = null
    private var session: MediaSession? = null
    private var player: PhonePlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    /** Takes the phone's snapshot as JSON; "" clears it. */
    fun publish(ctx: Context, json: String) {
        info = if (json.isEmpty()) null else JSONObject(json).let { o ->
            Info(
                o.optInt("surah"), o.optString("title"), o.optString("artist"), o.optString("album"),
                o.optBoolean("playing"), o.optBoolean("advancing"), o.optBoolean("loading"),
                o.optBoolean("ended"), o.optLong("positionMs"), o.optLong("durationMs"),
                o.optDouble("rate", 1.0).toFloat(), o.optBoolean("hasPrevious"),
                o.optString("previousName"), o.optBoolean("hasNext"), o.optString("nextName"),
                SystemClock.elapsedRealtime(),
            )
        }
        handler.post { player?.invalidate() }
        if (json.isEmpty()) onCleared?.invoke()
    }

    fun current(): Info? = info

    fun isPlaying(): Boolean = info?.playing == true

    /** Hands a car control to the command listener. */
    fun command(action: String, positionMs: Long = 0L) {
        onCommand?.invoke(action, positionMs)
    }

    fun setOnCommand(listener: ((action: String, positionMs: Long) -> Unit)?) {
        onCommand = listener
    }

    fun setOnAudio(listener: ((kind: String, resume: Boolean) -> Unit)?) {
        onAudio = listener
    }

    fun setOnCleared(listener: (() -> Unit)?) {
        onCleared = listener
    }

    /** Builds the phone's session over a new PhonePlayer, beside the service's own. */
    fun attach(service: Context): MediaSession {
        val p = PhonePlayer(service)
        player = p
        return MediaSession.Builder(service, p).setId("garsanex-phone").build().also { session = it }
    }

    fun isPhone(session: MediaSession): Boolean = session === this.session

    fun detach() {
        session?.release()
        player?.release()
        session = null
        player = null
    }
}
