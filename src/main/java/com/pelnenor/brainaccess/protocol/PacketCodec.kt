/*
 * Builds the configuration blob sent to the device and turns EEG data packets into frames. decode
 * and decodeRaw both delegate to decodeIndexed, which parses the packet footer, filters stale
 * packets through takePacket, fills counter gaps with dummy frames, and unpacks either 24-bit
 * impedance samples or a 24-bit seed followed by 12-bit deltas per channel. A caller-owned
 * DecodeState carries the sample cursor, stale-run bookkeeping and counters across packets, so
 * packets of one stream must go through the same state in arrival order. decode further splits
 * each flat value array into EEG, accelerometer, gyroscope, battery and digital-input fields.
 */
package com.pelnenor.brainaccess.protocol

import kotlin.math.ceil

/** Encodes the device configuration blob and decodes EEG data packets into frames (µV). */
object PacketCodec {

    /** Longest counter gap, in seconds of samples, that is bridged with dummy frames. */
    const val MAX_FILLED_GAP_SECONDS = 8
    /**
     * Sample-number step per active channel between consecutive impedance items; with 4 active
     * channels each earlier item sits 100 numbers before the next.
     */
    const val IMPEDANCE_ADC_SAMPLES_PER_CHANNEL = 25

    /** Consecutive stale packets needed before the decoder resyncs its cursor. */
    private const val RESYNC_PACKETS = 2

    /** Minimum distance, in packets, a stale run must lie behind the cursor to trigger a resync. */
    private const val RESYNC_MIN_BEHIND_PACKETS = 2

    /** Sign-extends the low 24 bits of [value], read as a 24-bit two's-complement number. */
    private fun convertToIntInvert(value: Int): Int {
        // Extract sign bit (bit 23)
        val sign = (value ushr 23) and 0x1
        // Keep the low 24 bits
        val magnitude = value and 0xFFFFFF

        // Example: 0xFFFFFF gives -1 and 0x800000 gives -8388608; bits above bit 23 of value are
        // ignored.
        return if (sign == 1) {
            // Negative number: two's complement conversion
            -((magnitude.inv() and 0xFFFFFF) + 1)
        } else {
            // Positive number: return as-is
            magnitude
        }
    }

    /**
     * Convert signed number (num) of length (bit depth) to decimal,
     * which was transmitted using 2's complement on sign position
     * @param num Signed number
     * @param sign Sign position of number
     * @param mask Bit mask of the value
     * @return Converted value
     */
    private fun convertToSigned(num: Int, sign: Int, mask: Int): Int {
        // sign is a bit index that may lie outside mask: decodeIndexed passes sign 13 with mask
        // 0x1FFF, so the sign bit is read separately from the 13 value bits.
        val signBit = (num ushr sign) and 1
        var value = num and mask
        if (signBit == 1) {
            // Applying two's complement to get value
            value = (value.inv() and mask) + 1
            value = -value
        }
        return value
    }

    /**
     * Adds two signed values of some bit length.
     * @param a   First value, decoded before
     * @param b   Second value, which is marginal to be added with "a" parameter
     * @param sign Sign position of signed value
     * @param mask Bit mask of the value
     * @return Single value, result of "a + b"
     */
    private fun addValues(a: Int, b: Int, sign: Int, mask: Int): Int {
        // Plain Int addition; the running value is not wrapped back into 24 bits.
        val delta = convertToSigned(b, sign, mask)
        return a + delta
    }

    /** Convert 24-bit value to 32-bit signed value with sign-extension. */
    fun convertInt24ToInt32(value: Int): Int {
        // Check if the sign bit (bit 23) is set
        val isNegative = (value and (1 shl 23)) != 0

        // Assumes bits 24-31 of value are zero, as callers build it from three bytes; 0x800000
        // becomes 0xFF800000, which is -8388608.
        if (isNegative) {
            // Negative number: fill upper 8 bits with 1s (sign extension)
            return value or (0xFF shl 24)
        }
        return value
    }

    /**
     * Encode the configuration blob:
     * `[imp-mode][gain_ch0..gain_chN-1][bias bitmap ceil(N/8)][sample-rate code]`; inactive channels get gain 0.
     * @throws IllegalArgumentException when the sample rate is unsupported.
     */
    fun encodeConfig(config: DeviceConfig): ByteArray {
        // For 8 channels the blob is 1 mode byte, 8 gain bytes, 1 bias byte and 1 rate byte, 11
        // bytes in all.
        val n = config.channelCount
        // Rounds up, so 9 channels need 2 bias bytes.
        val biasBytes = (n + 7) / 8
        val out = ByteArray(1 + n + biasBytes + 1)
        out[0] = config.impedanceMode.code
        for (i in 0 until n) {
            // Gain is truncated to one byte; active, gain and bias must each hold at least n
            // entries.
            out[1 + i] = if (config.active[i]) config.gain[i].toByte() else 0
            // Channel i sets bit i%8 of bias byte i/8; channel 10 sets bit 2 of the second bias
            // byte.
            if (config.bias[i]) out[1 + n + i / 8] = (out[1 + n + i / 8].toInt() or (1 shl (i % 8))).toByte()
        }
        // srateCode throws on an unsupported rate before the blob is returned, so no partial blob
        // is handed out.
        out[out.size - 1] = srateCode(config.deviceSrate)
        return out
    }

    /**
     * Higher sample rates map to smaller device codes: 250 Hz is 6, 2000 Hz is 3.
     */
    private fun srateCode(srate: Int): Byte = when (srate) {
        250 -> 6
        500 -> 5
        1000 -> 4
        2000 -> 3
        else -> throw IllegalArgumentException("unsupported sample rate $srate Hz")
    }

    /**
     * Decodes one EEG packet and emits its frames through [out]. With [digitalInput] the packet ends with
     * a digital-input block: its last byte is the bit count, preceded by ceil(count/8) bytes of bits, one
     * bit per real frame; a packet too short for its declared block is rejected.
     */
    fun decode(
        packet: ByteArray,
        config: DeviceConfig,
        state: DecodeState,
        /** Per-channel device contact, decoded from each packet's contact section. */
        contactOut: ((BooleanArray) -> Unit)? = null,
        /** Hardware layout of the IMU footer that precedes the contact section. */
        hardware: DeviceHardware = DeviceHardware.legacyDefault(config.model),
        digitalInput: Boolean = false,
        out: (EegFrame) -> Unit
    ): Boolean {
        // length is the part given to the decoder; with digital input the trailing block is cut
        // off here.
        var length = packet.size
        var digitalBits = 0
        var digitalBitsOffset = 0
        if (digitalInput) {
            if (packet.isEmpty()) return false
            digitalBits = packet.last().toInt() and 0xff
            // Block size is the bit bytes plus the count byte; 10 bits need 2 + 1 = 3 bytes.
            val digitalBlockSize = ((digitalBits + 7) / 8) + 1
            if (packet.size < digitalBlockSize) return false
            length = packet.size - digitalBlockSize
            // The bit bytes begin right after the decoded region.
            digitalBitsOffset = length
        }
        // Shared across callback calls so each real frame takes the next bit; dummy frames consume
        // none.
        var digitalIndex = 0
        return decodeIndexed(packet, length, config, state, contactOut, hardware) { values, isDummy, timestampRaw ->
            val accelCount = if (hardware.hasAccel) 3 else 0
            val gyroCount = if (hardware.hasGyro) 3 else 0
            // Values end with three slots (sample number, dummy flag, battery) after the IMU
            // triples, so this leaves the channel count: the active count for real frames,
            // channelCount for dummy frames.
            val eegCount = values.size - 3 - accelCount - gyroCount

            val eeg = values.copyOfRange(0, eegCount)
            val accel = if (hardware.hasAccel) values.copyOfRange(eegCount, eegCount + 3) else null
            val gyro = if (hardware.hasGyro) {
                values.copyOfRange(eegCount + accelCount, eegCount + accelCount + 3)
            } else {
                null
            }
            // Per-frame battery (%)
            val batteryPct = values[values.size - 1]

            var dinLevel = false
            if (digitalInput && !isDummy) {
                // Indices at or beyond digitalBits read as low; otherwise bit index%8 of bit byte
                // index/8.
                val index = digitalIndex++
                dinLevel = index < digitalBits &&
                    ((packet[digitalBitsOffset + index / 8].toInt() shr (index % 8)) and 1) == 1
            }
            out(EegFrame(eeg, accel, gyro, timestampRaw, isDummy, batteryPct, dinLevel))
        }
    }

    /**
     * Decodes one packet and hands each frame's flat value array (channel values, IMU, sample number,
     * dummy flag, battery) and its dummy flag to [out].
     */
    fun decodeRaw(
        packet: ByteArray,
        config: DeviceConfig,
        state: DecodeState,
        contactOut: ((BooleanArray) -> Unit)? = null,
        hardware: DeviceHardware = DeviceHardware.legacyDefault(config.model),
        out: (FloatArray, Boolean) -> Unit,
    ): Boolean = decodeIndexed(packet, packet.size, config, state, contactOut, hardware) { values, isDummy, _ ->
        out(values, isDummy)
    }

    /**
     * Returns false when no channel is active, when the packet is shorter than the footer plus one
     * 24-bit seed per active channel, or when any exception is thrown while parsing; returns true
     * for decoded packets and for dropped stale ones. out gets the flat value array, the dummy
     * flag and the sample number as a Long.
     */
    private fun decodeIndexed(
        packet: ByteArray,
        length: Int,
        config: DeviceConfig,
        state: DecodeState,
        contactOut: ((BooleanArray) -> Unit)?,
        hardware: DeviceHardware,
        out: (FloatArray, Boolean, Long) -> Unit,
    ): Boolean {
        if (config.activeCount == 0) return false
        return try {
            // Only the first length bytes are read, so a digital-input block never reaches the
            // footer parsing.
            val bytes = IntArray(length) { packet[it].toInt() and 0xFF }
            val n = bytes.size

            val hasImu = hardware.hasAccel
            val hasGyro = hardware.hasGyro
            val eegChannelCount = config.channelCount
            val activeChannels = config.activeCount
            // Stream indices of the active channels, ascending.
            val activeIndices = IntArray(activeChannels).also { a ->
                var k = 0; for (c in 0 until eegChannelCount) if (config.active[c]) a[k++] = c
            }
            val withImp = config.impedanceMode.active
            val imuSlots = (if (hasImu) 3 else 0) + (if (hasGyro) 3 else 0)

            // Impedance packets carry plain 24-bit samples; signal packets carry 12-bit deltas
            // after a first 24-bit sample per channel.
            val bitRate = if (withImp) 24 else 12
            // 1.5 bytes per sample for signal deltas, 3.0 for impedance samples.
            val bytesPerSample = bitRate / 8.0
            // 13-bit mask used together with sign bit 13 when adding the 12-bit deltas shifted
            // left by 2.
            val valueMask = 0x1FFF

            // Footer: [IMU][contact bitmap][sample counter, 4 B LE][offset of the packed deltas]
            val contactBytes = (eegChannelCount + 7) / 8
            // Counter (4 bytes) plus delta-offset byte plus contact bitmap plus IMU footer; 8
            // channels with imuFooterBytes 0 gives 5 + 1 = 6.
            val fmin = 5 + contactBytes + hardware.imuFooterBytes
            if (n < fmin + 3 * activeChannels) return false
            // Start index of the packed deltas; an offset past the data throws and the packet is
            // rejected.
            val deltaOffset = bytes[n - 1]
            // One seed item plus the remaining bytes divided by bytes per item, truncated; n=60,
            // fmin=6, 4 active signal channels gives 1 + 42/6 = 8, while impedance gives 1 + 42/12
            // = 4.5, so 4.
            val itemsPerChannel = (1 + (n - fmin - 3 * activeChannels) / (activeChannels * bytesPerSample)).toInt()
            // Little-endian counter in bytes n-5..n-2, treated as the number of the packet's last
            // item.
            val t = (bytes[n - 2] shl 24) or (bytes[n - 3] shl 16) or
                (bytes[n - 4] shl 8) or bytes[n - 5]
            // Unsigned comparison clamps to 0 when t is smaller than items-1; t=100 with 8 items
            // gives 93, t=3 gives 0, and a t with its top bit set compares as large and is not
            // clamped.
            val firstSample = if (t.toUInt() < (itemsPerChannel - 1).toUInt()) 0 else t - (itemsPerChannel - 1)
            // Anchor the cursor on the first packet of a newly attached stream.
            if (state.anchorOnNextPacket) {
                state.lastSample = firstSample
                state.anchorOnNextPacket = false
            }
            // The stale-packet check applies to signal packets only.
            if (!withImp && !takePacket(state, firstSample, t + 1, itemsPerChannel)) {
                state.stalePackets += 1
                return true
            }
            // Negative gaps count as counter jumps; gaps of MAX_FILLED_GAP_SECONDS or more move the
            // cursor to the packet without filling.
            if (!withImp) {
                // lastSample 90 and firstSample 93 give 3 dummy frames numbered 90, 91, 92, after
                // which real frames start at 93.
                val gap = firstSample - state.lastSample
                // The cursor is kept, so this packet's frames are numbered from the current cursor
                // onward.
                if (gap < 0) {
                    state.counterJumps += 1
                } else if (gap >= config.deviceSrate * MAX_FILLED_GAP_SECONDS) {
                    state.counterJumps += 1
                    state.lastSample = firstSample
                } else {
                    // Fill the gap with dummy frames numbered by the missing sample numbers.
                    repeat(gap) {
                        // Masked to unsigned 32 bits, so a negative Int cursor gives numbers from
                        // 2^31 up.
                        val dummyNumber = state.lastSample.toLong() and 0xffffffffL
                        out(
                            FloatArray(eegChannelCount + imuSlots + 3).also {
                                it[it.size - 3] = dummyNumber.toFloat()
                                it[it.size - 2] = 1f
                                it[it.size - 1] = state.batteryPct
                            },
                            true,
                            dummyNumber,
                        )
                        state.lastSample++
                    }
                }
            }
            // Contact bitmap: bit i%8 of byte i/8, right after the sample data and IMU footer.
            // Impedance packets report every channel in contact.
            val contactIndex = (activeChannels * 3 + ceil((itemsPerChannel - 1) * activeChannels * bytesPerSample)).toInt() +
                hardware.imuFooterBytes
            val contactBits = BooleanArray(eegChannelCount) { i ->
                ((bytes[contactIndex + i / 8] shr (i % 8)) and 1) == 1
            }
            // Contact is reported before any frame of this packet is emitted.
            contactOut?.invoke(if (withImp) BooleanArray(eegChannelCount) { true } else contactBits)
            // Start of the contact bitmap counted from the packet end; the IMU bytes lie just
            // before it.
            val footerStart = n - 5 - contactBytes
            // IMU packing order is accel before gyro, little-endian int16 triples.
            var ax = 0f
            var ay = 0f
            var az = 0f
            if (hasImu) {
                // Accel is the 6 bytes right before the contact bitmap; gyro, when present, sits
                // before the accel bytes.
                val imuStart = footerStart - 6
                // Little-endian int16: high byte shifted by 8 ORed with the low byte, then toShort
                // restores the sign, so 0x34,0x12 gives 4660 and 0xFF,0xFF gives -1.
                ax = (bytes[imuStart + 1] shl 8 or bytes[imuStart]).toShort().toFloat()
                ay = (bytes[imuStart + 3] shl 8 or bytes[imuStart + 2]).toShort().toFloat()
                az = (bytes[imuStart + 5] shl 8 or bytes[imuStart + 4]).toShort().toFloat()
            }
            var gx = 0f
            var gy = 0f
            var gz = 0f
            if (hasGyro) {
                val gyroStart = footerStart - (if (hasImu) 6 else 0) - 6
                gx = (bytes[gyroStart + 1] shl 8 or bytes[gyroStart]).toShort().toFloat()
                gy = (bytes[gyroStart + 3] shl 8 or bytes[gyroStart + 2]).toShort().toFloat()
                gz = (bytes[gyroStart + 5] shl 8 or bytes[gyroStart + 4]).toShort().toFloat()
            }

            // Last decoded value of each active slot, the base that every delta is added to.
            val previousSamples = IntArray(eegChannelCount)
            // Bit-reader state shared across all channels and items: bitBuffer holds residentBits
            // unread bits, and byteIndex counts bytes from deltaOffset.
            var bitBuffer = 0
            var residentBits = 0
            var samplesRead = 0
            var byteIndex = 0

            repeat(itemsPerChannel) { item ->
                val frame = FloatArray(activeChannels + imuSlots + 3)
                var imuSlot = activeChannels
                repeat(activeChannels) { ch ->
                    val sample: Int = if (withImp) {
                        // Impedance data is item-major, 3 little-endian bytes per active channel.
                        val base = (ch * 3) + (item * activeChannels * 3)
                        convertInt24ToInt32((bytes[base + 2] shl 16) or (bytes[base + 1] shl 8) or bytes[base])
                    } else if (item == 0) {
                        // Item 0 reads the 24-bit seed from the first 3 bytes of each active
                        // channel.
                        val fresh = (bytes[ch * 3 + 2] shl 16) or
                            (bytes[ch * 3 + 1] shl 8) or
                            bytes[ch * 3]
                        convertToIntInvert(fresh)
                    } else {
                        var parsed = 0
                        // Bytes are shifted in most significant first until at least 12 bits are
                        // buffered.
                        while (residentBits < bitRate) {
                            bitBuffer = (bitBuffer shl 8) or bytes[deltaOffset + byteIndex++]
                            residentBits += 8
                        }
                        // residentBits enters as 0 or 4, so the refill leaves 16 or 12 bits and
                        // exactly one 12-bit code is taken per channel; three bytes carry two
                        // codes.
                        while (residentBits >= bitRate && samplesRead < itemsPerChannel * activeChannels) {
                            // With the shift by 2 and sign bit 13, code 0x001 adds +4, 0xFFF adds
                            // -4 and 0x800 adds -8192.
                            val code = ((bitBuffer shr (residentBits - bitRate)) and ((1 shl bitRate) - 1)) shl 2
                            parsed = addValues(previousSamples[ch], code, bitRate + 1, valueMask)
                            residentBits -= bitRate
                            // Keeps only the unread low bits.
                            bitBuffer = ((1 shl residentBits) - 1) and bitBuffer
                            samplesRead += 1
                        }
                        parsed
                    }
                    // Each signal value becomes the base for the same channel's next delta.
                    if (!withImp) previousSamples[ch] = sample
                    if (withImp) {
                        frame[ch] = sample.toFloat()
                    } else {
                        // Counts to µV: full scale 8388607 spans 4.5 V / gain.
                        val voltageRange = 4.5f
                        // Gain comes from the configured channel that maps to this active slot.
                        val gain = config.gain[activeIndices[ch]]
                        val maxVal = 8388607
                        // Sample 8388607 at gain 24 gives 4.5/24 V, which is 187500 µV.
                        frame[ch] = (sample.toFloat() / maxVal * (voltageRange / gain) * 1e6).toFloat()
                    }
                }
                // Every frame of the packet gets the same IMU values.
                if (hasImu) {
                    frame[imuSlot++] = ax
                    frame[imuSlot++] = ay
                    frame[imuSlot++] = az
                }
                if (hasGyro) {
                    frame[imuSlot++] = gx
                    frame[imuSlot++] = gy
                    frame[imuSlot] = gz
                }
                // Signal frames use the running sample cursor; impedance frames step back from the packet timestamp.
                val sn = if (withImp) (t - (itemsPerChannel - 1 - item) * IMPEDANCE_ADC_SAMPLES_PER_CHANNEL * activeChannels)
                    .coerceAtLeast(0)
                    .toLong() else state.lastSample.toLong() and 0xffffffffL
                // The float slot rounds numbers above 2^24; the exact Long is passed to out
                // separately.
                frame[frame.size - 3] = sn.toFloat()
                frame[frame.size - 2] = 0f
                frame[frame.size - 1] = state.batteryPct
                out(frame, false, sn)
                // The cursor advances by one per real signal frame.
                if (!withImp) state.lastSample++
            }
            // Impedance packets move the cursor just past the packet timestamp.
            if (withImp) state.lastSample = t + 1
            true
        } catch (e: Exception) {
            // State changes made before the exception, such as emitted dummy frames or a moved
            // cursor, are kept.
            false // undecodable packet
        }
    }

    /**
     * Decides whether a packet is decoded. A packet that advances the cursor is always taken. Stale
     * packets are dropped, unless a run of [RESYNC_PACKETS] consecutive stale packets lies more than
     * [RESYNC_MIN_BEHIND_PACKETS] packets behind the cursor; then the cursor resyncs to the run's first sample.
     */
    private fun takePacket(state: DecodeState, firstSample: Int, nextSample: Int, samples: Int): Boolean {
        // Packet advances the cursor: accept.
        if (nextSample - state.lastSample > 0) {
            state.staleRun = 0
            return true
        }
        // Start a new stale run unless this packet continues the previous one.
        if (state.staleRun == 0 || firstSample != state.staleRunNext) {
            state.staleRun = 0
            state.staleRunFirst = firstSample
        }
        state.staleRun += 1
        state.staleRunNext = nextSample
        // Compared unsigned, so a firstSample ahead of the cursor counts as far behind; with 8
        // items, lastSample 500 and consecutive stale packets at 200 and 208, 292 > 16 moves the
        // cursor to 200 and the second packet is taken, so the gap of 8 is filled with dummy
        // frames.
        val behindSamples = state.lastSample - firstSample
        if (state.staleRun >= RESYNC_PACKETS &&
            behindSamples.toUInt() > (RESYNC_MIN_BEHIND_PACKETS * samples).toUInt()
        ) {
            state.lastSample = state.staleRunFirst
            state.staleRun = 0
            state.counterJumps += 1
            return true
        }
        return false
    }
}
