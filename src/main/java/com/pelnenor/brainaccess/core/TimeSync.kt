/*
 * Turns time-sync replies into two fitted linear maps, so a host instant can be converted to a
 * fractional device sample number and back. addPing parses each reply and converts host
 * nanoseconds to microseconds. It unwraps the device's 32-bit microsecond clock against the
 * previous ping, appends the ping to a bounded window and refits the clock map; replies that pass
 * the counting tests after beginStream set a positive nominal rate also add a sample point and
 * refit the sample map. sampleAt and hostNsAt chain the two maps in opposite directions and return
 * null until enough data exists or once the newest ping is too old. Reset, beginStream and
 * endStream replace the model objects rather than clearing them, and every public method holds one
 * lock.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.TimeSyncBlock
import com.pelnenor.brainaccess.protocol.TimeSyncReply
import kotlin.math.abs
import kotlin.math.floor

/**
 * Maps host time to device sample numbers.
 *
 * Two independent estimates share the device timebase (microseconds):
 *
 * 1. Clock map (time-sync pings): unwrapped device time = host + offset + skew*(host -
 *    refUs). The offset follows the lower envelope of the pings; the skew is fitted from the
 *    lower envelope of fixed-width buckets, only when the window spans enough sampled time
 *    (SKEW_FIT_MIN_SPAN_US).
 * 2. Sample map (sample position carried in the replies): sampleNumber = refValue +
 *    samplesPerUs*(device_time - refDevice). Until the rate can be fitted (SAMPLE_FIT_MIN_SPAN_US
 *    of points) the nominal rate, or a rate carried over from the previous window, is used.
 */
class TimeSync {
  companion object {
    private const val US_PER_S = 1000000.0
    private const val US_PER_MS = 1000.0
    private const val COUNTER_SPAN = 4294967296.0 // 2^32: span of the 32-bit sample counter

    // ---- Clock map ----
    const val CLOCK_WINDOW_US: Long = 120 * 1000000L // two minutes
    const val CLOCK_WINDOW_MAX_PINGS = 2048
    const val SKEW_FIT_MIN_SPAN_US: Long = 20000000 // need >=20 s of sampled times
    const val SKEW_BUCKET_US: Long = 5000000 // 5 s buckets x >=3 pings -> envelope slope
    const val SKEW_BUCKET_MIN_PINGS = 3
    const val SKEW_FIT_MIN_BUCKETS = 4 // and >=4 populated buckets spanning >=15 s
    const val MAX_CLOCK_SKEW = 0.0005 // 500 ppm clamp on the fitted skew
    const val MAX_PING_RTT_US: Long = 2000000 // discard pings with a worse round trip
    const val UPLINK_CORRECTION_US: Long = 0 // assumed extra one-way uplink delay
    const val MIN_PINGS_FOR_MAPPING = 5
    const val MAX_PING_AGE_US: Long = 5 * 1000000L // mapping is null once the last ping is this old

    // ---- Sample map ----
    const val SAMPLE_WINDOW_US: Long = 120 * 1000000L
    const val SAMPLE_WINDOW_MAX_POINTS = 2048
    const val SAMPLE_FIT_MIN_SPAN_US: Long = 1000000
    const val MAX_RATE_ERROR = 0.05 // sanity bound vs nominal: +-5%
    const val SAMPLE_OUTLIER_SAMPLES = 0.5
    const val SAMPLE_OUTLIERS_BEFORE_RESET = 5
    const val CARRY_MIN_SPAN_US: Long = 5000000 // min window span to carry a rate into an epoch

    private const val ON_THE_LINE_US = 1e-3

    /// Floors [sample], adds one and wraps the result to 32 bits; results <= 0 give 0.
    fun toSampleNumber(sample: Double): Long {
      // For example, 10.3 floors to 10 and gives 11, -0.5 floors to -1 and gives 0, and
      // 4294967295.2 gives 4294967296, which the mask wraps to 0.
      val v = floor(sample).toLong() + 1
      return if (v <= 0) 0 else v and 0xFFFFFFFFL
    }

    /// Nanoseconds to microseconds.
    private fun toMicroseconds(ns: Long): Long = ns / 1000

    /// Least-squares slope of y over x.
    private fun fitSlope(x: DoubleArray, y: DoubleArray): Double? {
      val n = x.size
      if (n < 2) return null
      var mx = 0.0
      var my = 0.0
      for (i in 0 until n) {
        mx += x[i]
        my += y[i]
      }
      mx /= n
      my /= n
      var sxx = 0.0
      var sxy = 0.0
      for (i in 0 until n) {
        sxx += (x[i] - mx) * (x[i] - mx)
        sxy += (x[i] - mx) * (y[i] - my)
      }
      // All x equal gives sxx of zero, so null is returned instead of dividing by zero.
      if (sxx <= 0) return null
      return sxy / sxx
    }

    /// Slope of the line through two of the points that lies under every point (within
    /// ON_THE_LINE_US) and is highest at the mean of x.
    private fun fitLowerEnvelopeSlope(x: DoubleArray, y: DoubleArray): Double? {
      val n = x.size
      if (n < 2) return null
      var mx = 0.0
      for (v in x) mx += v
      mx /= n

      var bestSlope: Double? = null
      var bestScore = Double.NEGATIVE_INFINITY
      for (i in 0 until n) {
        for (j in i + 1 until n) {
          if (x[j] == x[i]) continue
          val s = (y[j] - y[i]) / (x[j] - x[i])
          // The score is the candidate line's height at the mean of x, and the pair is checked
          // against all points only when it would beat the current best.
          val score = y[i] + s * (mx - x[i])
          if (score <= bestScore) continue
          var onEnvelope = true
          var k = 0
          while (k < n && onEnvelope) {
            // ON_THE_LINE_US lets the two defining points and any collinear ones pass despite
            // floating-point rounding.
            onEnvelope = y[k] >= y[i] + s * (x[k] - x[i]) - ON_THE_LINE_US
            k++
          }
          if (onEnvelope) {
            bestSlope = s
            bestScore = score
          }
        }
      }
      // Null when every x is equal or no pair qualifies; with bucket minima as input, n stays
      // small despite the cubic loop.
      return bestSlope
    }
  }

  /**
   * Host send and receive instants and the unwrapped device time, all in microseconds.
   */
  private class Ping(val sent: Long, val received: Long, val device: Long)
  /**
   * The device time the sample was taken (reply time minus sample age) and the unwrapped sample
   * counter.
   */
  private class SamplePoint(val device: Long, val sample: Long)

  private class ClockModel {
    val pings = ArrayDeque<Ping>()
    var lastTNowUs = 0L
    /**
     * lastTNowUs and lastSeq hold the raw values of the last stored reply and are used only to
     * drop an exact repeat.
     */
    var lastSeq = 0
    /**
     * Counts every ping ever stored since the model was created; trimming the window does not
     * lower it.
     */
    var pingsTaken = 0L
    var offsetUs = 0.0 // device_us ~= host_us + offsetUs + skew * (host_us - refUs)
    var skew = 0.0
    var refUs = 0L
    var minRttUs = 0.0
    var minDownlinkUs = 0.0 // skew-corrected min(received - device)
    var uplinkExcessUs = 0.0 // median height of the pings above the fitted lower envelope
  }

  private class SampleModel {
    var supported = false // true once any time-sync reply was parsed
    var nominalRateHz = 0.0
    var streamGenKnown = false
    var streamGen = 0
    val points = ArrayDeque<SamplePoint>()
    var outliersInARow = 0
    var rateFitted = false
    /**
     * Zero means no carried rate; a positive value replaces the nominal rate until a fit succeeds.
     */
    var carriedSamplesPerUs = 0.0
    var samplesPerUs = 0.0
    /**
     * refValue is the fitted sample value at device time refDevice, which is the newest point's
     * device time.
     */
    var refDevice = 0L
    var refValue = 0.0
  }

  /** Snapshot of estimator state. */
  data class Info(
    val supported: Boolean = false,
    val pings: Long = 0,
    val minRttMs: Double = 0.0,
    val envelopeSumMs: Double = 0.0,
    val uplinkEnvelopeMs: Double = 0.0,
    val sampleRateHz: Double = 0.0,
    val valid: Boolean = false,
  )

  // Guards both models; every public entry point takes it.
  private val lock = Any()

  /**
   * Both fields are swapped for fresh objects on reset, so helpers re-read them under the lock
   * rather than caching them.
   */
  private var clockFit = ClockModel()
  private var sampleFit = SampleModel()

  /** Clears everything; call on (re)connect. */
  fun resetConnection() {
    synchronized(lock) {
      clockFit = ClockModel()
      sampleFit = SampleModel()
    }
  }

  /** Arms the sample map for a new streaming epoch. */
  fun beginStream(nominalRateHz: Double) {
    synchronized(lock) {
      val supported = sampleFit.supported // keep the supported flag
      sampleFit = SampleModel().apply { this.nominalRateHz = nominalRateHz; this.supported = supported }
    }
  }

  /** Ends the epoch; the clock map keeps running. */
  fun endStream() {
    synchronized(lock) {
      val supported = sampleFit.supported // keep the supported flag
      sampleFit = SampleModel().apply { this.supported = supported }
    }
  }

  /**
   * Feeds one time-sync reply. [value] is the raw block; [sentNs]/[receivedNs] are host
   * instants (ns) of the request and the reply. Returns false only if the block could not be
   * parsed.
   */
  fun addPing(value: ByteArray, sentNs: Long, receivedNs: Long): Boolean {
    // Parsing runs outside the lock; this is the only path that returns false.
    val reply: TimeSyncReply = TimeSyncBlock.parse(value) ?: return false
    val sent = toMicroseconds(sentNs)
    val received = toMicroseconds(receivedNs)
    return synchronized(lock) {
      sampleFit.supported = true
      // synchronized is inline, so this returns true from addPing itself: the reply still marks
      // the sample map as supported but is not stored when host times run backwards or the round
      // trip exceeds MAX_PING_RTT_US.
      if (received < sent || received - sent > MAX_PING_RTT_US) return true
      if (clockFit.pings.isNotEmpty() &&
        reply.tNowUs == clockFit.lastTNowUs &&
        reply.seq == clockFit.lastSeq) {
        // duplicate of the previous reply: ignore
        return true
      }

      val device = unwrapDeviceTime(reply.tNowUs, sent, received)
      // Keeps device times strictly increasing in the window, which the unwrap anchor and later
      // fits rely on.
      if (clockFit.pings.isNotEmpty() && device <= clockFit.pings.last().device) {
        // device time must advance; ignore otherwise
        return true
      }
      clockFit.pings.addLast(Ping(sent, received, device))
      clockFit.lastTNowUs = reply.tNowUs
      clockFit.lastSeq = reply.seq
      clockFit.pingsTaken++
      while (clockFit.pings.size > CLOCK_WINDOW_MAX_PINGS ||
        clockFit.pings.first().sent < sent - CLOCK_WINDOW_US) {
        clockFit.pings.removeFirst()
      }
      fitClock()

      // Only replies whose flag bits and sample age pass these tests, and only after beginStream
      // set a positive nominal rate, feed the sample map.
      val counting = (reply.flags and TimeSyncBlock.FLAG_STREAMING) != 0 &&
        (reply.flags and TimeSyncBlock.FLAG_SAMPLE_VALID) != 0 &&
        (reply.flags and TimeSyncBlock.FLAG_IMPEDANCE) == 0 &&
        reply.sampleAgeUs < TimeSyncBlock.SAMPLE_AGE_MAX
      if (counting && sampleFit.nominalRateHz > 0) {
        // The first counting reply of an epoch fixes the stream generation; replies from any other
        // generation are skipped until a new SampleModel is created.
        if (!sampleFit.streamGenKnown) {
          sampleFit.streamGenKnown = true
          sampleFit.streamGen = reply.streamGen
        }
        if (reply.streamGen == sampleFit.streamGen) {
          addSamplePoint(device - reply.sampleAgeUs, reply.sampleNumber)
        }
      }
      true
    }
  }

  /**
   * The device-clock sample number that was emitted at host moment [hostNs] (fractional),
   * or null while the mapping has no fresh data.
   */
  fun sampleAt(hostNs: Long): Double? = synchronized(lock) {
    val host = toMicroseconds(hostNs)
    sampleAtLocked(host)
  }

  /** Host ns at which the device emitted device-clock sample [sample] (fractional). */
  fun hostNsAt(sample: Double): Long? = synchronized(lock) {
    hostNsAtLocked(sample)
  }

  /**
   * Host ns at which the device emitted sample [counter] + [fraction], unwrapping the 32-bit
   * counter to the era nearest the current sample map; null until the sample map has data.
   */
  fun hostNsAtCounter(counter: Long, fraction: Double): Long? = synchronized(lock) {
    if (sampleFit.points.isEmpty()) return null
    // For example, refValue 4294967300 and counter 5 give (4294967295 / 2^32), which rounds to 1,
    // so the sample used is 4294967301 plus the fraction.
    val eraDelta = Math.round((sampleFit.refValue - counter) / COUNTER_SPAN)
    hostNsAtLocked(counter + eraDelta * COUNTER_SPAN + fraction)
  }

  /** Snapshot of estimator state. */
  fun info(nowNs: Long): Info = synchronized(lock) {
    var minRttMs = 0.0
    var envMs = 0.0
    var upMs = 0.0
    if (clockFit.pings.isNotEmpty()) {
      minRttMs = clockFit.minRttUs / US_PER_MS
      // The sum of the absolute offset and the skew-corrected minimum downlink, since the base
      // terms cancel between the two fields.
      envMs = (clockFit.offsetUs + clockFit.minDownlinkUs) / US_PER_MS
      upMs = clockFit.uplinkExcessUs / US_PER_MS
    }
    Info(
      supported = sampleFit.supported,
      pings = clockFit.pingsTaken,
      minRttMs = minRttMs,
      envelopeSumMs = envMs,
      uplinkEnvelopeMs = upMs,
      sampleRateHz = if (sampleFit.points.isNotEmpty()) sampleFit.samplesPerUs * US_PER_S else 0.0,
      valid = sampleAtLocked(toMicroseconds(nowNs)) != null,
    )
  }

  /**
   * Places the device's wrapping 32-bit tUs on the device timeline by anchoring it to the
   * previous ping's already-unwrapped device time.
   */
  private fun unwrapDeviceTime(tNowUs: Long, sent: Long, received: Long): Long {
    // The first ping has no anchor, so its raw value starts the unwrapped timeline.
    if (clockFit.pings.isEmpty()) return tNowUs
    val last = clockFit.pings.last()
    val expected = last.device + ((sent + received) / 2 - (last.sent + last.received) / 2)
    // The Int cast keeps the wrapped difference in the signed 32-bit range, choosing the candidate
    // nearest the expected value. For example, last.device 4294967000 and a 1000 µs midpoint
    // advance give expected 4294968000; a wrapped tNowUs of 700 differs by -4294967300, which
    // casts to -4, so the result is 4294967996.
    return expected + ((tNowUs - expected).toInt().toLong())
  }

  private fun fitClock() {
    val newest = clockFit.pings.last()
    // Subtracting base keeps device-minus-host values near zero so Double arithmetic loses no
    // precision.
    val base = newest.device - newest.sent

    var minRtt = Double.POSITIVE_INFINITY
    var span = 0L // how much sampled host time the window covers
    for (p in clockFit.pings) {
      minRtt = minOf(minRtt, (p.received - p.sent).toDouble())
      span = maxOf(span, newest.sent - p.sent)
    }

    // Skew from the fixed-width-bucket lower envelope, trusted only when spanning enough sampled
    // host time.
    var skew = 0.0
    if (span >= SKEW_FIT_MIN_SPAN_US) {
      // The maximum age equals span, so every ping has a bucket; for example, a 23 s span gives 4
      // + 1 = 5 buckets for ages 0 to 23 s.
      val nBuckets = (span / SKEW_BUCKET_US).toInt() + 1
      val buckets = Array(nBuckets) { Bucket() }
      for (p in clockFit.pings) {
        val age = maxOf(0L, newest.sent - p.sent)
        val b = buckets[(age / SKEW_BUCKET_US).toInt()]
        val y = p.device - p.sent - base // device_us - host_us, small offsets
        // Each bucket keeps its lowest device-minus-host value and that ping's send time relative
        // to the newest ping.
        if (b.count == 0 || y < b.minY) {
          b.minY = y
          b.xAtMin = p.sent - newest.sent
        }
        b.count++
      }
      val bx = ArrayList<Double>(nBuckets)
      val by = ArrayList<Double>(nBuckets)
      for (b in buckets) {
        if (b.count >= SKEW_BUCKET_MIN_PINGS) {
          bx.add(b.xAtMin.toDouble())
          by.add(b.minY.toDouble())
        }
      }
      // Bucket 0 holds the newest pings, so first minus last is the spread of the qualifying
      // bucket minima; below four buckets or a 15 s spread, skew stays zero.
      if (bx.size >= SKEW_FIT_MIN_BUCKETS && (bx.first() - bx.last()) >= 15000000) {
        fitLowerEnvelopeSlope(bx.toDoubleArray(), by.toDoubleArray())
          ?.let { skew = it.coerceIn(-MAX_CLOCK_SKEW, MAX_CLOCK_SKEW) }
      }
    }

    // Offset: lowest skew-corrected device-minus-host sample.
    var offset = Double.POSITIVE_INFINITY
    for (p in clockFit.pings) {
      val y = (p.device - p.sent - base).toDouble()
      // Taking the minimum puts every skew-corrected point on or above the line, so the offset
      // follows the lower envelope.
      offset = minOf(offset, y - skew * (p.sent - newest.sent))
    }

    var minDownlink = Double.POSITIVE_INFINITY
    val residuals = DoubleArray(clockFit.pings.size)
    for ((i, p) in clockFit.pings.withIndex()) {
      val y = (p.device - p.sent - base).toDouble()
      // Residuals are never negative; after sorting, index size / 2 is the middle value, or the
      // upper of the two middle values for an even count.
      residuals[i] = y - offset - skew * (p.sent - newest.sent)
      // The minimum is found in base-relative units, and base is subtracted before storing.
      val downlink = (p.received - p.device + base).toDouble()
      minDownlink = minOf(minDownlink, downlink + skew * (p.received - newest.sent))
    }
    residuals.sort()

    clockFit.offsetUs = base + offset
    clockFit.skew = skew
    // With refUs at the newest send time, the skew term vanishes there and the offset alone gives
    // the device time.
    clockFit.refUs = newest.sent
    clockFit.minRttUs = minRtt
    clockFit.minDownlinkUs = minDownlink - base
    clockFit.uplinkExcessUs = residuals[residuals.size / 2] // median residual
  }

  private fun addSamplePoint(device: Long, sampleNumber: Long) {
    // unwrap mod 2^32 relative to the previous point (span within a window < 2^32 samples)
    val sample = if (sampleFit.points.isEmpty()) {
      sampleNumber
    } else {
      val last = sampleFit.points.last().sample
      // Unwraps like the device time: last 4294967290 and counter 10 differ by -4294967280, which
      // casts to 16, giving 4294967306.
      last + ((sampleNumber - last).toInt().toLong())
    }

    // While only the nominal rate is in use, every point is accepted without the outlier test.
    val trusted = sampleFit.rateFitted || sampleFit.carriedSamplesPerUs > 0
    if (trusted && abs(sampleAtDevice(device.toDouble()) - sample) > SAMPLE_OUTLIER_SAMPLES) {
      // Up to four outliers in a row are dropped; the fifth clears the window and is then stored
      // as the first point of the new window.
      if (++sampleFit.outliersInARow < SAMPLE_OUTLIERS_BEFORE_RESET) return
      // persistent outliers: restart the window, carrying the current rate only if it was
      // fitted over a long enough span (or, unfitted, backed by more than one point)
      val span = if (sampleFit.points.isEmpty()) {
        0L
      } else {
        sampleFit.points.last().device - sampleFit.points.first().device
      }
      sampleFit.carriedSamplesPerUs =
        if (if (sampleFit.rateFitted) span >= CARRY_MIN_SPAN_US else sampleFit.points.size > 1)
          sampleFit.samplesPerUs else 0.0
      sampleFit.points.clear()
    }
    // Any accepted point resets the run, so outliers must be consecutive to force a reset.
    sampleFit.outliersInARow = 0

    sampleFit.points.addLast(SamplePoint(device, sample))
    // As with pings, the point just added is never aged out, so the window never ends up empty.
    while (sampleFit.points.size > SAMPLE_WINDOW_MAX_POINTS ||
      sampleFit.points.first().device < device - SAMPLE_WINDOW_US) {
      sampleFit.points.removeFirst()
    }
    fitSamples()
  }

  private fun fitSamples() {
    val newest = sampleFit.points.last()
    val expected = sampleFit.nominalRateHz / US_PER_S
    // Coordinates relative to the newest point.
    val dx = DoubleArray(sampleFit.points.size)
    val dy = DoubleArray(sampleFit.points.size)
    for ((i, p) in sampleFit.points.withIndex()) {
      dx[i] = (p.device - newest.device).toDouble()
      dy[i] = (p.sample - newest.sample).toDouble()
    }

    var rate = if (sampleFit.carriedSamplesPerUs > 0) sampleFit.carriedSamplesPerUs else expected
    sampleFit.rateFitted = false
    // Below one second of span the slope is not fitted, and the carried or nominal rate is used.
    if (newest.device - sampleFit.points.first().device >= SAMPLE_FIT_MIN_SPAN_US) {
      fitSlope(dx, dy)?.let {
        // The fitted slope is clamped to within 5% of nominal; success drops any carried rate.
        rate = it.coerceIn(expected * (1 - MAX_RATE_ERROR), expected * (1 + MAX_RATE_ERROR))
        sampleFit.rateFitted = true
        sampleFit.carriedSamplesPerUs = 0.0
      }
    }

    // Line through the centroid of the points with the chosen slope.
    var mx = 0.0
    var my = 0.0
    for (i in dx.indices) {
      mx += dx[i]
      my += dy[i]
    }
    mx /= dx.size
    my /= dy.size
    sampleFit.samplesPerUs = rate
    sampleFit.refDevice = newest.device
    // The value of the line at dx = 0: for points (-1000000, -250) and (0, 0) at rate 0.00025, the
    // centroid (-500000, -125) gives refValue = newest.sample.
    sampleFit.refValue = newest.sample + my - rate * mx
  }

  /// Clock map: unwrapped device time at host instant [host] (µs).
  private fun deviceTimeAt(host: Long): Double =
    host + clockFit.offsetUs + clockFit.skew * (host - clockFit.refUs) - UPLINK_CORRECTION_US

  /// Sample map evaluated directly at a device-clock instant (µs).
  private fun sampleAtDevice(device: Double): Double =
    sampleFit.refValue + sampleFit.samplesPerUs * (device - sampleFit.refDevice)

  /// Value of the device sample counter at host instant [host] (µs), or null while the mapping
  /// has no data or the last ping is too old.
  private fun sampleAtLocked(host: Long): Double? {
    // The map needs at least MIN_PINGS_FOR_MAPPING pings and one sample point.
    if (clockFit.pings.size < MIN_PINGS_FOR_MAPPING || sampleFit.points.isEmpty()) return null
    // Staleness is measured from the host receive time of the newest ping; earlier host instants
    // always pass.
    if (host - clockFit.pings.last().received >= MAX_PING_AGE_US) return null
    return sampleAtDevice(deviceTimeAt(host))
  }

  /// Host ns where the device emitted device-clock sample [sample], or null.
  private fun hostNsAtLocked(sample: Double): Long? {
    if (clockFit.pings.size < MIN_PINGS_FOR_MAPPING || sampleFit.points.isEmpty()) return null
    if (sampleFit.samplesPerUs <= 0) return null
    // Inverts the sample map; a zero or negative rate would make this division meaningless, hence
    // the check above.
    val device = sampleFit.refDevice + (sample - sampleFit.refValue) / sampleFit.samplesPerUs
    // Inverts the clock map: device minus refUs minus offset, plus the uplink correction, equals
    // (host - refUs)(1 + skew), so this value is relative to refUs.
    val host = (device - clockFit.refUs - clockFit.offsetUs + UPLINK_CORRECTION_US) /
      (1.0 + clockFit.skew)
    val hostUs = clockFit.refUs + Math.round(host)
    // The converted instant must also fall less than MAX_PING_AGE_US after the newest ping's
    // receive time.
    if (hostUs - clockFit.pings.last().received >= MAX_PING_AGE_US) return null
    return hostUs * 1000L
  }

  /**
   * Per-bucket lowest device-minus-host value, the send time where it occurred, and the ping count
   * that decides whether the bucket is used.
   */
  private class Bucket {
    var count = 0
    var minY = 0L
    var xAtMin = 0L
  }
}
