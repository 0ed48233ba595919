/*
 * Sends a Wake-on-LAN request through the GarsanexTv module to a UDP socket bound to loopback port
 * 9 and checks the datagram byte for byte. A malformed MAC then gets false and sends nothing.
 */
package app.garsanex.tv

import app.garsanex.startApp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarsanexTvModuleTest {
  /** Binding port 9 needs root (as here and in CI); the broadcast setting is 127.0.0.1 (pom.xml). */
  @Test fun wakeSendsOneMagicPacketToPort9AndRefusesABadMac() {
    val host = startApp()
    DatagramSocket(9, InetAddress.getByName("127.0.0.1")).use { socket ->
      socket.soTimeout = 2000
      assertEquals(true, host.callAsync("GarsanexTv", "wake", "01:23:45:67:89:ab", "127.0.0.1").value)
      val got = DatagramPacket(ByteArray(200), 200).also { socket.receive(it) }
      val mac = byteArrayOf(0x01, 0x23, 0x45, 0x67, 0x89.toByte(), 0xab.toByte())
      // A magic packet: six 0xFF bytes, then the MAC repeated sixteen times, 102 bytes in all.
      assertArrayEquals(ByteArray(6) { -1 } + ByteArray(96) { mac[it % 6] }, got.data.copyOf(got.length))
      assertEquals(false, host.callAsync("GarsanexTv", "wake", "01:23:45:67:89", "127.0.0.1").value)
      // With only five octets wake answers false, and the shorter timeout shows that no datagram
      // arrives.
      socket.soTimeout = 300
      assertThrows(SocketTimeoutException::class.java) { socket.receive(got) }
    }
  }
}
