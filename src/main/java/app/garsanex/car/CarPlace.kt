package app.garsanex.car

/**
 * Where listening last stood, shared between the phone and the car layer.
 * The car layer installs [onSaved] to hear about saved places.
 */
object CarPlace {
  /** Called with the saved place; the playlist is null when none was given. */
  @Volatile
  var onSaved: ((surah: Int, ayah: Int, at: Long, playlist: String?) -> Unit)? = null

  class Heard(val surah: Int, val ayah: Int, val at: Long)
  class Newest(val surah: Int, val ayah: Int, val at: Long, val fromPhone: Boolean)

  /** Pick the newest of two heard moments: the phone when it is playing or more
    * recently heard, the car otherwise. Null when neither heard (pure). */
  fun newest(phone: Heard?, phonePlaying: Boolean, car: Heard?): Newest? = when {
    phone == null && car == null -> null
    /**
     * car cannot be null here because the first branch handled both being null.
     */
    phone == null -> Newest(car!!.surah, car.ayah, car.at, fromPhone = false)
    car == null -> Newest(phone.surah, phone.ayah, phone.at, fromPhone = true)
    /**
     * The comparison is strict, so on equal times a phone that is not playing loses. For example,
     * phone.at 100 and car.at 100 with phonePlaying false gives the car.
     */
    phonePlaying || phone.at > car.at -> Newest(phone.surah, phone.ayah, phone.at, fromPhone = true)
    else -> Newest(car.surah, car.ayah, car.at, fromPhone = false)
  }

  /** Passes a saved place to [onSaved] if one is installed; failures there are swallowed. */
  fun saved(surah: Int, ayah: Int, at: Long, playlist: String? = null) { try { onSaved?.invoke(surah, ayah, at, playlist) } catch (_: Exception) {} }
}
