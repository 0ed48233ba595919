/*
 * Tests the car-facing media session that mirrors the phone's playback. JSON sent through the
 * GarsanexCar module's nowPlaying call, or through PhoneSession.publish, becomes the queue,
 * metadata and state that a MediaController sees. The controller's commands then come back either
 * as phoneCommand events to JS or to the callback passed to setOnCommand. Each test builds
 * CarService and connects one controller to its phone session. It idles the main looper after
 * every command so session replies and callbacks arrive before the assertions read them.
 */
package app.garsanex.car

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import app.garsanex.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneSessionTest {
    /**
     * The service object exists from here on, but onCreate runs only when connect calls create(),
     * so a test can publish to car.get() before any session is open.
     */
    private val car = Robolectric.buildService(CarService::class.java)
    /**
     * The current surah sits between its named neighbours, which is why the controller later
     * reports three items with the current one at index 1.
     */
    private val baqarah = """{"surah":2,"title":"Al-Baqarah","artist":"Reader","playing":true,"positionMs":5000,"durationMs":60000,
        "hasPrevious":true,"previousName":"Al-Fatihah","hasNext":true,"nextName":"Al Imran"}"""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect(): MediaController {
        val service = car.create().get()
        // The service may hold several sessions, and single() insists on exactly one phone
        // session, throwing otherwise.
        val future = MediaController.Builder(service, service.sessions.single { PhoneSession.isPhone(it) }.token).buildAsync()
        // buildAsync completes only once the main looper runs the connection, so the future is
        // read after idling.
        idle()
        return future.get()
    }

    @After fun end() {
        car.destroy()
        // publish and setOnCommand are reached through the class rather than an instance. Clearing
        // both stops one test's queue or listener from reaching the next test.
        PhoneSession.publish(car.get(), "")
        PhoneSession.setOnCommand(null)
    }

    @Test fun carSeesThePhonesPlaybackAndItsControlsComeBack() {
        val host = startApp()
        host.call("GarsanexCar", "nowPlaying", baqarah)
        val controller = connect()
        assertEquals("Al-Baqarah", controller.mediaMetadata.title)
        assertEquals("Reader", controller.mediaMetadata.artist)
        assertEquals(listOf("Al-Fatihah", "Al-Baqarah", "Al Imran"), (0..2).map { controller.getMediaItemAt(it).mediaMetadata.title })
        assertEquals(1, controller.currentMediaItemIndex)
        assertEquals(5000L, controller.currentPosition)
        assertTrue(controller.isPlaying)

        controller.pause(); idle()
        controller.play(); idle()
        controller.seekToNext(); idle()
        controller.seekToPreviousMediaItem(); idle()
        controller.seekTo(30000); idle()
        // Actions other than seek carry a position of 0. Event bodies hold positions as doubles,
        // unlike the Long positions that setOnCommand receives in the last test.
        assertEquals(
            listOf("pause" to 0.0, "play" to 0.0, "next" to 0.0, "previous" to 0.0, "seek" to 30000.0),
            host.events.filter { it.name == "phoneCommand" }.map { it.body!!["action"] to it.body!!["positionMs"] },
        )

        // An empty nowPlaying empties the queue, leaves the controller idle and makes the service
        // stop itself.
        host.call("GarsanexCar", "nowPlaying", "")
        idle()
        assertEquals(0, controller.mediaItemCount)
        assertEquals(Player.STATE_IDLE, controller.playbackState)
        assertTrue(shadowOf(car.get()).isStoppedBySelf)
    }

    @Test fun aLastSurahThatEndedOffersNoNeighboursOrSeeking() {
        // Both ended and loading are set, and the ended state wins. With no durationMs the
        // duration stays unset, and with no neighbour flags there is a single item and nothing to
        // seek.
        PhoneSession.publish(car.get(), """{"surah":114,"title":"An-Nas","ended":true,"loading":true}""")
        val controller = connect()
        assertEquals(1, controller.mediaItemCount)
        assertEquals(Player.STATE_ENDED, controller.playbackState)
        assertEquals(C.TIME_UNSET, controller.duration)
        assertEquals(
            listOf(false, false, false),
            listOf(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                .map(controller::isCommandAvailable),
        )
    }

    @Test fun choosingAQueueItemStepsToItOrSeeksInTheCurrentOne() {
        val seen = mutableListOf<Pair<String, Long>>()
        PhoneSession.setOnCommand { action, positionMs -> seen.add(action to positionMs) }
        PhoneSession.publish(car.get(), baqarah)
        val controller = connect()
        // Choosing a queue index maps onto the phone's commands. Index 2, after the current 1,
        // becomes next and index 0 becomes previous. Index 1, the current item, becomes a seek to
        // 7000 ms.
        controller.seekTo(2, 0); idle()
        controller.seekTo(0, 0); idle()
        controller.seekTo(1, 7000); idle()
        assertEquals(listOf("next" to 0L, "previous" to 0L, "seek" to 7000L), seen)
    }
}
