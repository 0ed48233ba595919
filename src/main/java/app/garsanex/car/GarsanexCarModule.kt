/*
 * Bridges JS and the car side: JS publishes now-playing JSON to PhoneSession, and phone commands,
 * audio changes and places saved by CarPlace come back as the events "phoneCommand", "phoneAudio"
 * and "carPlace". Other calls read or clear the "garsanex.car" preferences, append test adhan
 * events to the library file, or drive the CarService media session. Every browse, search, play,
 * control and state call goes through withBrowser, which reuses one cached MediaBrowser or waits
 * for the build already in flight. The fields browser and pending are shared state, read and
 * written only through the main executor. OnCreate installs the callbacks and OnDestroy removes
 * them, publishes an empty state and releases the browser.
 */
package app.garsanex.car

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * The garsanex-car native module: the bridge between JS and the car surface
 * (PhoneSession, CarPlace and the CarService MediaSession).
 *
 *   publish(json) → PhoneSession
 *   Commands flow back: PhoneSession onCommand → sendEvent("phoneCommand").
 */
class GarsanexCarModule : Module() {
    // Saved on create and on nowPlaying so OnDestroy can publish "".
    private var savedContext: Context? = null

    // Cached async MediaBrowser connection to the CarService session.
    private var browser: MediaBrowser? = null
    /**
     * The in-flight buildAsync future; while it is non-null, later callers attach to it instead of
     * starting a second connection.
     */
    private var pending: ListenableFuture<MediaBrowser>? = null
    /**
     * Posts work onto the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs a task at once when already on the main thread and posts it otherwise, so browser and
     * pending are only touched on that thread, in submission order.
     */
    private val main = Executor {
        if (Looper.myLooper() == Looper.getMainLooper()) it.run() else handler.post(it)
    }

    /** Runs [use] with a connected MediaBrowser, building one if needed; [fail] gets the error. */
    private fun withBrowser(ctx: Context, fail: (String) -> Unit, use: (MediaBrowser) -> Unit) {
        // Hopping to main before reading browser and pending means two callers cannot both see
        // pending as null and build two browsers.
        main.execute {
            val ready = browser
            // A cached browser that is no longer connected is not used; the call falls through and
            // joins or starts a build.
            if (ready != null && ready.isConnected) { use(ready); return@execute }
            val future = pending ?: MediaBrowser
                .Builder(ctx, SessionToken(ctx, ComponentName(ctx, CarService::class.java)))
                // Deliver the browser's callbacks on the main looper.
                .setApplicationLooper(Looper.getMainLooper())
                .buildAsync()
                .also { pending = it }
            // If the future has already completed, the listener still runs through main, so use
            // sees the same thread either way.
            future.addListener({
                try {
                    val built = future.get()
                    browser = built
                    // pending is cleared only if it still holds this future, so a newer build, or
                    // a null set by OnDestroy, is not overwritten.
                    if (pending == future) pending = null
                    use(built)
                } catch (e: Exception) {
                    if (pending == future) pending = null
                    // A failed or cancelled connection makes get() throw; fail gets the
                    // exception's text, which the callers below pass to promise.reject.
                    fail(e.toString())
                }
            }, main)
        }
    }

    /** A node's parseable identity, for the browse/search JSON promises. */
    private fun describe(item: MediaItem): JSONObject {
        // Missing metadata fields become "" or false, so every row has all six keys with a fixed
        // type.
        val md = item.mediaMetadata
        return JSONObject()
            .put("id", item.mediaId)
            .put("title", md.title?.toString().orEmpty())
            .put("subtitle", md.subtitle?.toString().orEmpty())
            .put("playable", md.isPlayable == true)
            .put("browsable", md.isBrowsable == true)
            // The group header hint the row is listed under.
            .put(
                "group",
                md.extras?.getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT") ?: "",
            )
    }

    override fun definition() = ModuleDefinition {
        Name("GarsanexCar")
        // These names must match the sendEvent calls below.
        Events("phoneCommand", "phoneAudio", "carPlace")

        OnCreate {
            // Keeps the application context, which outlives the React context, so OnDestroy can
            // still publish.
            savedContext = appContext.reactContext?.applicationContext
            // positionMs is sent to JS as a Double.
            PhoneSession.setOnCommand { action, positionMs ->
                sendEvent(
                    "phoneCommand",
                    mapOf("action" to action, "positionMs" to positionMs.toDouble()),
                )
            }
            PhoneSession.setOnAudio { kind, resume ->
                sendEvent("phoneAudio", mapOf("kind" to kind, "resume" to resume))
            }
            // Forward the place the car saved to JS.
            CarPlace.onSaved = { surah, ayah, at, playlist ->
                val event = mutableMapOf<String, Any>(
                    "surah" to surah,
                    "ayah" to ayah,
                    "at" to at.toDouble(),
                )
                if (playlist != null) event["playlist"] = playlist
                sendEvent("carPlace", event)
            }
        }

        // Returns false when there is no React context. Otherwise the JSON goes to PhoneSession
        // unchanged and the call returns true.
        Function("nowPlaying") { json: String ->
            appContext.reactContext?.let { ctx ->
                savedContext = ctx.applicationContext
                PhoneSession.publish(ctx, json)
                true
            } ?: false
        }

        // The car's resume point, read from the "garsanex.car" SharedPreferences.
        Function("resume") {
            // Null when there is no context or nothing has been saved under "resume".
            appContext.reactContext?.getSharedPreferences("garsanex.car", Context.MODE_PRIVATE)
                ?.getString("resume", null)
        }

        // The car's voice and the "downloaded" flag, from the same preferences.
        Function("voice") { appContext.reactContext?.getSharedPreferences("garsanex.car", Context.MODE_PRIVATE)?.getString("voice", null) }
        // False both when there is no context and when the flag was never written.
        Function("downloaded") { appContext.reactContext?.getSharedPreferences("garsanex.car", Context.MODE_PRIVATE)?.getBoolean("downloaded", false) ?: false }
        Function("downloadedClear") {
            val ctx = appContext.reactContext ?: return@Function false
            // apply() writes in the background, so true means the change was queued, not that it
            // is on disk yet.
            ctx.getSharedPreferences("garsanex.car", Context.MODE_PRIVATE).edit().putBoolean("downloaded", false).apply()
            true
        }

        // Adds a test adhan event `offsetSeconds` from now to the library file's
        // "adhan.events", written via a temp file. Resolves false without a library file.
        Function("testAdhan") { offsetSeconds: Int, title: String ->
            val ctx = appContext.reactContext
            var ok = false
            if (ctx != null) {
                val file = Library.file(ctx)
                if (file.exists()) {
                    // The file must hold a JSON object; if it does not, the JSONObject constructor
                    // throws and the call fails.
                    val library = JSONObject(file.readText())
                    val adhan = library.optJSONObject("adhan") ?: JSONObject().also { library.put("adhan", it) }
                    val events = adhan.optJSONArray("events") ?: JSONArray().also { adhan.put("events", it) }
                    // The multiplication is done in Long. For example, offsetSeconds 90 gives now
                    // + 90000 ms, and a negative offset dates the event in the past.
                    val at = System.currentTimeMillis() + offsetSeconds * 1000L
                    events.put(
                        JSONObject().put("key", "test:$at").put("at", at)
                            .put("kind", "standard").put("title", title).put("time", ""),
                    )
                    // Writing a sibling .tmp file and renaming it over the original replaces the
                    // library in one step. If the rename fails, the file is written in place.
                    val tmp = File(file.parentFile, "${file.name}.tmp")
                    tmp.writeText(library.toString(), Charsets.UTF_8)
                    if (!tmp.renameTo(file)) file.writeText(library.toString(), Charsets.UTF_8)
                    ok = true
                }
            }
            ok
        }

        // Browse a node's children.
        // Resolves to [{id,title,subtitle,playable,browsable,group}].
        AsyncFunction("browse") { parentId: String, promise: Promise ->
            val ctx = appContext.reactContext
            // With no context the call resolves an empty list instead of rejecting.
            if (ctx == null) promise.resolve("[]")
            else withBrowser(ctx, { promise.reject("car", it, null) }) { b ->
                val future = b.getChildren(parentId, 0, 200, null)
                future.addListener({
                    try {
                        // A result with no value, such as an error result, resolves as "[]".
                        val children = future.get().value ?: emptyList()
                        promise.resolve(JSONArray(children.map(::describe)).toString())
                    } catch (e: Exception) { promise.reject("car", e.toString(), null) }
                }, main)
            }
        }

        // Search the library: triggers the provider's search, then reads the results.
        AsyncFunction("search") { query: String, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) promise.resolve("[]")
            else withBrowser(ctx, { promise.reject("car", it, null) }) { b ->
                Log.i("GarsanexCar", "preview search: $query")
                // search only asks the session to run the query; the items are fetched afterwards
                // with getSearchResult.
                val sent = b.search(query, null)
                sent.addListener({
                    // A failed search is only logged, and results are still requested below.
                    try { Log.i("GarsanexCar", "preview search sent: ${sent.get().resultCode}") }
                    catch (e: Exception) { Log.w("GarsanexCar", "preview search failed: $e") }
                    // Reads at most 50 results, keyed by the same query string that was searched.
                    val results = b.getSearchResult(query, 0, 50, null)
                    results.addListener({
                        try {
                            val r = results.get()
                            val items = r.value ?: emptyList()
                            Log.i("GarsanexCar", "preview search result: code ${r.resultCode}, ${items.size} items")
                            promise.resolve(JSONArray(items.map(::describe)).toString())
                        } catch (e: Exception) { Log.w("GarsanexCar", "preview search result failed: $e"); promise.reject("car", e.toString(), null) }
                    }, main)
                }, main)
            }
        }

        // Play a media id on the car's player.
        AsyncFunction("play") { mediaId: String, promise: Promise ->
            val ctx = appContext.reactContext
            // Resolves false, not a rejection, when there is no React context.
            if (ctx == null) promise.resolve(false)
            else withBrowser(ctx, { promise.reject("car", it, null) }) { b ->
                b.setMediaItem(MediaItem.Builder().setMediaId(mediaId).build())
                b.prepare()
                b.play()
                // Resolves as soon as the commands are issued, not when playback actually starts.
                promise.resolve(true)
            }
        }

        // Transport on the car's own player.
        // Resolves once the command was issued; unknown actions are ignored.
        AsyncFunction("control") { action: String, promise: Promise ->
            val ctx = appContext.reactContext
            // nextAyah and prevAyah are sent as custom session commands, while the surah moves use
            // the player's own next and previous. stop also empties the queue.
            if (ctx == null) promise.resolve(false)
            else withBrowser(ctx, { promise.reject("car", it, null) }) { b ->
                when (action) {
                    "toggle" -> if (b.isPlaying) b.pause() else b.play()
                    "nextAyah" -> b.sendCustomCommand(SessionCommand("app.garsanex.car.NEXT_AYAH", Bundle.EMPTY), Bundle.EMPTY)
                    "prevAyah" -> b.sendCustomCommand(SessionCommand("app.garsanex.car.PREV_AYAH", Bundle.EMPTY), Bundle.EMPTY)
                    "nextSurah" -> b.seekToNext()
                    "prevSurah" -> b.seekToPrevious()
                    "stop" -> { b.stop(); b.clearMediaItems() }
                }
                // Resolves true even when the action matched no branch.
                promise.resolve(true)
            }
        }

        // What the car player is doing — resolves to a JSON string (or "{}" when
        // there is no React context).
        AsyncFunction("state") { promise: Promise ->
            val ctx = appContext.reactContext
            // Resolves "{}" instead of rejecting when there is no React context.
            if (ctx == null) promise.resolve("{}")
            else withBrowser(ctx, { promise.reject("car", it, null) }) { b ->
                val item = b.currentMediaItem
                val md = item?.mediaMetadata
                // Media3 reports an unknown duration as a negative C.TIME_UNSET, so it is clamped
                // to 0. id and text fields are "" when nothing is loaded.
                promise.resolve(
                    JSONObject()
                        .put("playing", b.isPlaying)
                        .put("id", item?.mediaId.orEmpty())
                        .put("title", md?.title?.toString().orEmpty())
                        .put("subtitle", md?.subtitle?.toString().orEmpty())
                        .put("artist", md?.artist?.toString().orEmpty())
                        .put("positionMs", b.currentPosition)
                        .put("durationMs", b.duration.coerceAtLeast(0))
                        .put("queue", b.mediaItemCount)
                        .toString()
                )
            }
        }

        OnDestroy {
            // The callbacks are cleared first, so no events are sent to a module that is being
            // torn down.
            PhoneSession.setOnCommand(null)
            PhoneSession.setOnAudio(null)
            CarPlace.onSaved = null
            // Publishing "" hands PhoneSession an empty now-playing state.
            savedContext?.let { PhoneSession.publish(it, "") }
            // The browser is read and released through main, its looper; a build still in flight
            // is released or cancelled with it.
            main.execute {
                browser?.release()
                browser = null
                // releaseFuture releases the controller once the build completes, or cancels the
                // build, so a connection still in flight is not left open.
                pending?.let { MediaController.releaseFuture(it) }
                pending = null
            }
        }
    }
}
