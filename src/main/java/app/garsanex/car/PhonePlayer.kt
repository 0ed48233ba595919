/*
 * Presents the phone's playback as a Media3 player whose state is rebuilt from
 * `PhoneSession.current()` each time `getState` runs, with the current surah plus at most one
 * neighbour on each side as the playlist. User controls arrive through the `handle*` overrides and
 * are forwarded as `PhoneSession.command` strings. Each returns an already completed future
 * without touching local state, so the UI changes only after the phone reports back. Callers must
 * call `invalidate()` whenever the phone's snapshot changes, because the base player only re-reads
 * `getState` after `invalidateState`.
 */
package app.garsanex.car

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Mirrors the phone's playback state as a player, with the previous and next
 * surahs as neighbouring queue items. Controls are sent back to the phone over
 * [PhoneSession]; state only ever comes from the phone.
 */
@UnstableApi
class PhonePlayer(private val context: Context) : SimpleBasePlayer(Looper.getMainLooper()) {

    /**
     * Public entry to the protected `invalidateState`, which makes the base player call `getState`
     * again and notify listeners of any difference.
     */
    fun invalidate() {
        invalidateState()
    }

    override fun getState(): State {
        // With no phone snapshot the player is idle, with an empty playlist and no available
        // commands.
        val info = PhoneSession.current()
            ?: return State.Builder().setPlaybackState(Player.STATE_IDLE).build()

        val items = mutableListOf<MediaItemData>()
        val currentIndex: Int
        if (info.hasPrevious) items.add(neighbour(info.surah - 1, info.previousName))
        // The current item sits at index 1 when a previous neighbour exists and at 0 otherwise;
        // `handleSeek` relies on this same rule.
        currentIndex = items.size
        items.add(currentItem(info))
        if (info.hasNext) items.add(neighbour(info.surah + 1, info.nextName))

        // Cars extrapolate the scrub bar from position and speed between snapshots;
        // the position is capped at the known duration.
        val extrapolate = info.playing && info.advancing && !info.loading && !info.ended
        // Example: positionMs 10000, snapshot taken 2000 ms ago, rate 1.5 gives 10000 + 3000 =
        // 13000 while extrapolating.
        var position = info.positionMs +
            if (extrapolate) {
                ((SystemClock.elapsedRealtime() - info.at) * info.rate).toLong()
            } else {
                0L
            }
        // A duration of zero or less is treated as unknown, so the position is left uncapped.
        if (info.durationMs > 0) position = position.coerceAtMost(info.durationMs)

        val commands = Player.Commands.Builder()
            .addAll(*BASE_COMMANDS)
        if (info.hasPrevious) commands.addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        if (info.hasNext) commands.addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
        // In-item seeking is offered only when the duration is known, matching `setIsSeekable` in
        // `currentItem`.
        if (info.durationMs > 0) commands.add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)

        return State.Builder()
            .setAvailableCommands(commands.build())
            .setPlaylist(items)
            .setCurrentMediaItemIndex(currentIndex)
            .setContentPositionMs(
                if (extrapolate) PositionSupplier.getExtrapolating(position, info.rate) else PositionSupplier.getConstant(position),
            )
            .setPlaybackParameters(PlaybackParameters(info.rate))
            .setAudioAttributes(ATTRIBUTES)
            .setPlayWhenReady(info.playing, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(
                when {
                    // Ended is checked before loading, so a snapshot that is both reports ENDED.
                    info.ended -> Player.STATE_ENDED
                    info.loading -> Player.STATE_BUFFERING
                    else -> Player.STATE_READY
                },
            )
            .build()
    }

    /**
     * Builds the full entry for the playing surah; its id has the same `phone:<number>` form as
     * the neighbours, so adjacent items never share an id.
     */
    private fun currentItem(info: PhoneSession.Info): MediaItemData {
        val metadata = MediaMetadata.Builder()
            .setTitle(info.title)
            .setDisplayTitle(info.title)
            .setArtist(info.artist)
            .setSubtitle(info.artist)
            .setAlbumTitle(info.album)
            .setArtworkUri(ArtProvider.uri(context, info.surah))
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .build()
        val id = "phone:${info.surah}"
        return MediaItemData.Builder(id)
            .setMediaItem(MediaItem.Builder().setMediaId(id).setMediaMetadata(metadata).build())
            .setDurationUs(if (info.durationMs > 0) info.durationMs * 1000 else C.TIME_UNSET)
            .setIsSeekable(info.durationMs > 0)
            .build()
    }

    // Neighbours carry only a title; they have no duration or seekability.
    private fun neighbour(number: Int, name: String): MediaItemData {
        val id = "phone:$number"
        val metadata = MediaMetadata.Builder()
            .setTitle(name)
            .setDisplayTitle(name)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .build()
        return MediaItemData.Builder(id)
            .setMediaItem(MediaItem.Builder().setMediaId(id).setMediaMetadata(metadata).build())
            .build()
    }

    /**
     * Only sends the command; playWhenReady flips once the phone's next snapshot says so.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        PhoneSession.command(if (playWhenReady) "play" else "pause")
        return Futures.immediateVoidFuture()
    }

    // State comes from the phone; there is nothing to prepare.
    override fun handlePrepare(): ListenableFuture<*> = Futures.immediateVoidFuture()

    override fun handleStop(): ListenableFuture<*> {
        PhoneSession.command("stop")
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> = Futures.immediateVoidFuture()

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        // Recomputed from a fresh snapshot with the same rule as `getState`; if no session exists
        // the current index is taken as 0.
        val currentIndex = if (PhoneSession.current()?.hasPrevious == true) 1 else 0
        when (seekCommand) {
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM ->
                PhoneSession.command("next")
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM ->
                PhoneSession.command("previous")
            // An unset position seeks to 0, and negative positions are raised to 0.
            Player.COMMAND_SEEK_TO_DEFAULT_POSITION, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM ->
                PhoneSession.command("seek", if (positionMs == C.TIME_UNSET) 0L else positionMs.coerceAtLeast(0))
            // Items after the current one map to next, items before it to previous;
            // the current item itself seeks.
            Player.COMMAND_SEEK_TO_MEDIA_ITEM -> when {
                // With a previous neighbour (currentIndex 1), index 2 sends next, index 0 sends
                // previous, and index 1, or any other index, seeks within the current surah.
                mediaItemIndex > currentIndex -> PhoneSession.command("next")
                mediaItemIndex in 0 until currentIndex -> PhoneSession.command("previous")
                else -> PhoneSession.command("seek", positionMs.coerceAtLeast(0))
            }
            else -> Log.i("GarsanexCar", "phone control ignored: seek command $seekCommand")
        }
        // Completes at once whether or not the phone acted on the command.
        return Futures.immediateVoidFuture()
    }

    companion object {
        /**
         * Always available; previous, next and in-item seeking are added per snapshot in
         * `getState`.
         */
        private val BASE_COMMANDS = intArrayOf(
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_PREPARE,
            Player.COMMAND_STOP,
            Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
            Player.COMMAND_SEEK_TO_MEDIA_ITEM,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
            Player.COMMAND_GET_TIMELINE,
            Player.COMMAND_GET_METADATA,
            Player.COMMAND_GET_AUDIO_ATTRIBUTES,
            Player.COMMAND_RELEASE,
        )

        private val ATTRIBUTES = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
    }
}
