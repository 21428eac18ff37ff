/*
 * Converts a DeviceConfig to and from JSON through a private serializable mirror, ConfigDto, which
 * stores the model as its enum name. Writing copies each field into the mirror and encodes it.
 * Reading decodes the mirror, looks up the model by name, replaces a channel list of the wrong
 * length with that model's defaults, and then builds the DeviceConfig. The impedance mode goes
 * through a compat serializer that accepts an older boolean form as well as the enum name.
 */
package com.pelnenor.brainaccess.core

import com.pelnenor.brainaccess.protocol.DeviceConfig
import com.pelnenor.brainaccess.protocol.DeviceModel
import com.pelnenor.brainaccess.protocol.ImpedanceMode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encodeToString
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The app's own JSON codec for [DeviceConfig]. Unknown keys are ignored when reading.
 */
object ConfigCodec {
    /**
     * Lenient, so JSON carrying keys that ConfigDto lacks still decodes; the same instance also
     * encodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun toJson(config: DeviceConfig): String = json.encodeToString(ConfigDto(
        model = config.model.name,
        channels = config.channels,
        gain = config.gain,
        bias = config.bias,
        active = config.active,
        srate = config.srate,
        impedanceMode = config.impedanceMode,
    ))

    fun fromJson(text: String): DeviceConfig {
        val d = json.decodeFromString<ConfigDto>(text)
        // Throws IllegalArgumentException when the stored name matches no DeviceModel constant.
        val model = DeviceModel.valueOf(d.model)
        // A stale channel-label set from another model falls back to the model defaults.
        val channels = d.channels?.takeIf { it.size == model.channelCount } ?: model.channels
        return DeviceConfig(model, channels, d.gain, d.bias, d.active, d.srate, d.impedanceMode)
    }

    /**
     * Reads the impedance mode either as the legacy boolean (true → HZ_7_8, false → OFF) or as the
     * enum-name string. Writes are always the enum-name string.
     */
    private object ImpedanceModeCompatSerializer : KSerializer<ImpedanceMode> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("impedanceMode", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): ImpedanceMode {
            // The cast ties this serializer to Json decoding; taking the raw primitive lets both
            // stored forms be tested.
            val prim = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
            // Example: true gives HZ_7_8 and false gives OFF; a non-boolean value such as "OFF"
            // falls through to valueOf, which throws on an unknown name.
            return prim.booleanOrNull?.let { if (it) ImpedanceMode.HZ_7_8 else ImpedanceMode.OFF }
                ?: ImpedanceMode.valueOf(prim.content)
        }

        override fun serialize(encoder: Encoder, value: ImpedanceMode) {
            encoder.encodeString(value.name)
        }
    }

    @Serializable
    private data class ConfigDto(
        val model: String,
        val channels: List<String>? = null,
        val gain: List<Int>,
        val bias: List<Boolean>,
        val active: List<Boolean>,
        val srate: Int,
        @Serializable(with = ImpedanceModeCompatSerializer::class)
        val impedanceMode: ImpedanceMode,
    )
}
