/*
 * Checks ArtProvider's content URIs against a library with one surah and one ready playlist,
 * written into the library file. Each kind of art, whether surah, folder or playlist, is expected
 * to come back as a 480×480 PNG, drawn on the first read and served from the car-art cache after
 * that. Unknown paths and write access are refused.
 */
package app.garsanex.car

import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArtProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cache = File(app.cacheDir, "car-art")

    private fun library(): Library {
        Library.file(app).apply { parentFile!!.mkdirs() }.writeText(
            """{"packs":{"recitation":{"id":"r1","dir":"file:///r"}},"surahs":[{"n":1,"name":"Al-Fatihah","arabic":"الفاتحة","ayahs":7}],
            "listen":{"ready":[{"id":"dawn","title":"Dawn","arabic":"الفجر","tone":"aqua","parts":[{"surah":1,"from":1,"to":7}]}]}}""")
        return Library.load(app)!!
    }

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test fun surahFolderAndPlaylistGetPngsDrawnOnceThenCached() {
        val lib = library()
        for (uri in listOf(ArtProvider.uri(app, 1), ArtProvider.folderUri(app, "voice"), ArtProvider.playlistUri(app, lib.listen!!.row("dawn")!!))) {
            val png = read(uri)
            assertEquals("PNG", String(png, 1, 3))
            val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
            assertEquals(480 to 480, bmp.width to bmp.height)
            // The newest cache file is taken to be the one this URI just drew. Setting its time
            // back to 1000 and reading again without the time changing shows the second read came
            // from that file, not from a redraw.
            val file = cache.listFiles()!!.maxBy { it.lastModified() }
            file.setLastModified(1000)
            assertEquals(png.toList(), read(uri).toList())
            assertEquals(1000L, file.lastModified())
        }
        // One cached file for each of the three URIs, and no others.
        assertEquals(3, cache.list()!!.size)
    }

    @Test fun unknownAddressesAndWriteModesAreRefused() {
        library()
        for (path in listOf("v2/surah/115", "v2/folder/other", "v2/playlist/gone/1a", "v2/playlist/dawn/XYZ")) {
            assertThrows(FileNotFoundException::class.java) { read(Uri.parse("content://app.garsanex.carart/$path")) }
        }
        // Opening for writing throws SecurityException, not FileNotFoundException.
        assertThrows(SecurityException::class.java) { app.contentResolver.openOutputStream(ArtProvider.uri(app, 1)) }
    }
}
