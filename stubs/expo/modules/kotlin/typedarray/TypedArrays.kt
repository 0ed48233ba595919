// Stand-in for Expo's typed arrays (see com/facebook/react/ReactNative.kt): each wraps the direct
// ByteBuffer that holds a JS array's bytes.
package expo.modules.kotlin.typedarray

import java.nio.ByteBuffer

abstract class TypedArray(private val buffer: ByteBuffer, bytesPerElement: Int) {
  val byteLength = buffer.capacity()
  val length = byteLength / bytesPerElement

  fun toDirectBuffer(): ByteBuffer = buffer.duplicate().apply { clear() }

  /** Copies [size] bytes from [position] of this array into [buffer]. */
  fun read(buffer: ByteArray, position: Int, size: Int) {
    toDirectBuffer().position(position).get(buffer, 0, size)
  }

  /** Copies [size] bytes of [buffer] into this array at [position]. */
  fun write(buffer: ByteArray, position: Int, size: Int) {
    toDirectBuffer().position(position).put(buffer, 0, size)
  }
}

class Float32Array(buffer: ByteBuffer) : TypedArray(buffer, 4)
class Int32Array(buffer: ByteBuffer) : TypedArray(buffer, 4)
class Uint8Array(buffer: ByteBuffer) : TypedArray(buffer, 1)
