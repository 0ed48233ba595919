package app.garsanex.tv

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class GarsanexTvModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GarsanexTv")

    // Sends a Wake-on-LAN magic packet for the given MAC, both to the given address and to
    // the limited broadcast address. Nothing waits for an answer.
    AsyncFunction("wake") { mac: String, address: String ->
      val bytes = mac.split(':', '-').map { it.toInt(16).toByte() }
      // Anything other than six octets is refused without sending.
      if (bytes.size != 6) return@AsyncFunction false
      // 6 bytes of 0xFF, then the MAC repeated 16 times, makes 102 bytes.
      val packet = ByteArray(6 + 16 * 6)
      for (i in 0 until 6) packet[i] = 0xFF.toByte()
      for (i in 0 until 16) for (j in 0 until 6) packet[6 + i * 6 + j] = bytes[j]
      DatagramSocket().use {
        it.broadcast = true
        // distinct sends only once when the given address already is the broadcast address. Port 9
        // is the usual Wake-on-LAN port.
        for (target in listOf(address, System.getProperty("garsanex.tv.broadcast", "255.255.255.255")).distinct())
          it.send(DatagramPacket(packet, packet.size, InetAddress.getByName(target), 9))
      }
      // true only means the packets were sent.
      true
    }
  }
}
