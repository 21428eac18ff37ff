/*
 * Stand-in for the Lab Streaming Layer Java binding (edu.ucsd.sccn.LSL), which no registry
 * serves. It is an in-process outlet with only the members the library calls: each StreamOutlet
 * keeps its StreamInfo, whose description tree holds what was appended, and every pushed sample
 * with its timestamp, so that a caller in the same process can read back what it published.
 */
package edu.ucsd.sccn

/** Lab Streaming Layer binding: stream info, description tree and outlets. */
object LSL {
    /** Outlets opened in this process, in order, open or closed. */
    val published: MutableList<StreamOutlet> = java.util.Collections.synchronizedList(mutableListOf())

    /** Library version as MAJOR * 100 + MINOR. */
    @JvmStatic
    fun library_version(): Int = 116

    /** Protocol version as MAJOR * 100 + MINOR. */
    @JvmStatic
    fun protocol_version(): Int = 110

    /** Seconds on this process's monotonic clock, as the outlet stamps samples pushed without time. */
    @JvmStatic
    fun local_clock(): Double = System.nanoTime() / 1e9

    /** One node of a stream description: a name, an optional text value and child nodes. */
    class XMLElement(val name: String, val value: String = "") {
        /** The child nodes, in the order they were appended. */
        val children: MutableList<XMLElement> = mutableListOf()

        /** Appends an empty child [name] and returns it. */
        fun append_child(name: String): XMLElement = XMLElement(name).also { children.add(it) }

        /** Appends a child [name] holding [value] and returns this element. */
        fun append_child_value(name: String, value: String): XMLElement = apply { children.add(XMLElement(name, value)) }

        /** The first child named [name], or an empty element when there is none. */
        fun child(name: String): XMLElement = children.firstOrNull { it.name == name } ?: XMLElement("")

        /** The value of the first child named [name], or "" when there is none. */
        fun child_value(name: String): String = child(name).value
    }

    /** What a stream is: its name, type, channels, rate, format, source id and description. */
    class StreamInfo(
        val name: String,
        val type: String,
        val channel_count: Int,
        val nominal_srate: Double,
        val channel_format: Int,
        val source_id: String,
    ) {
        private val description = XMLElement("desc")

        /** The root of the extended description. */
        fun desc(): XMLElement = description
    }

    /** An outlet that records each pushed sample and its timestamp in seconds. */
    class StreamOutlet(val info: StreamInfo) {
        /** The pushed samples, one row of channel_count values each. */
        val samples: MutableList<DoubleArray> = mutableListOf()

        /** The timestamp of each row of [samples]. */
        val timestamps: MutableList<Double> = mutableListOf()

        /** True once [close] has run. */
        var closed: Boolean = false
            private set

        init {
            published.add(this)
        }

        /** Pushes sample-major [data], stamping every sample with the current [local_clock]. */
        fun push_chunk(data: DoubleArray) {
            val now = local_clock()
            push_chunk(data, DoubleArray(data.size / info.channel_count) { now })
        }

        /** Pushes sample-major [data] with one timestamp per sample. */
        @Synchronized
        fun push_chunk(data: DoubleArray, timestamps: DoubleArray) {
            check(!closed) { "outlet is closed" }
            val n = info.channel_count
            require(data.size % n == 0 && data.size / n == timestamps.size) { "chunk does not match $n channels" }
            for (s in timestamps.indices) {
                samples.add(data.copyOfRange(s * n, s * n + n))
                this.timestamps.add(timestamps[s])
            }
        }

        /** Ends the stream. */
        fun close() {
            closed = true
        }
    }
}
