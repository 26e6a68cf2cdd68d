/*
 * Holds a tree of mount points, each with transports, servers and ports, and turns it into one
 * playable stream URL. Callers fill the tree through create, set and push calls. The current
 * mountPoint, server and transport act as cursors twice: the setters write into them while the
 * tree is built, and generateStream later moves them along mountPoints using the private index
 * fields. Each node is built in order: create, set its fields, then push. getStream yields a URL
 * only after setSuccessData(true); setStreamFailed makes the next call move on to another
 * candidate, and clear empties the tree for a new load.
 */
package com.sollavo.v2.triton

import com.google.gson.annotations.SerializedName
import com.sollavo.core.utils.Logger
import java.util.UUID

class TritonStreamModel {

    var isSuccessData = false
    /**
     * A Boolean property named isSuccessData already gets a JVM setter called setSuccessData, so
     * the JvmName rename keeps this function from clashing with it in bytecode.
     */
    @JvmName("updateSuccessData") fun setSuccessData(success: Boolean) { isSuccessData = success } // the helper's call form
    var mountPoints: ArrayList<Mountpoint> = arrayListOf()
    var stream: Stream = Stream()

    /**
     * Index of the next mount point to take from mountPoints; getMountPoint advances it and resets
     * the transport index.
     */
    private var globalMountIndex = 0

    /**
     * Index of the next server within the current mount point; reset to 0 whenever a new transport
     * is picked.
     */
    private var globalServerIndex = 0

    private var globalPortIndex = 0
    /**
     * Index of the next transport within the current mount point; reset to 0 whenever a new mount
     * point is picked.
     */
    private var globalTransportIndex = 0

    var mountPoint: Mountpoint? = null
    var server: Server? = null
    var transport: Transport? = null
    /**
     * Cached suffix appended after the mount name; getTransport empties it so it is worked out
     * again for each newly picked transport.
     */
    private var mountSuffix: String? = ""

    /**
     * Resets scan positions, the cached suffix and the cached stream only; the current mountPoint,
     * server, transport and isSuccessData are kept.
     */
    fun clear(){
        globalServerIndex = 0
        globalTransportIndex = 0
        globalMountIndex = 0
        globalPortIndex = 0
        mountPoints.clear()
        mountSuffix = ""
        stream.isSuccess = false
    }

    /**
     * Returns null unless a mount point and server are set, the server yields a port and the
     * status code parses into 200..299; a null or non-numeric code counts as 0 and fails. Each
     * call asks getCorrectPort, which moves the server on to its next port, so repeated calls try
     * different ports.
     */
    private fun concatenateStream(): String? {
        mountPoint?.let { mountPoint ->
            server?.let { server ->
                server.getCorrectPort()?.let { port ->
                    if ((mountPoint.serverStatus?.statusCode?.toIntOrNull() ?: 0) in 200..299){
                        return if (port.portType == null){
                            "${transport?.mountSuffix}://${server.ip}:${port.port}/${mountPoint.mount}${getMountSuffix()}?${getApplicationID()}"
                        } else {
                            "${port.portType}://${server.ip}:${port.port}/${mountPoint.mount}${getMountSuffix()}?${getApplicationID()}"
                        }
                    }
                }
            }
        }
        return null
    }

    private fun getApplicationID(): String {
        // A new random UUID is made on every call, so each generated URL carries its own query
        // value.
        return "lsid=app:${UUID.randomUUID()}"
    }

    private fun getMountSuffix(): String {
        // Cached once non-empty until a transport is picked again or clear(); while empty it is
        // recomputed on every call.
        if (mountSuffix.isNullOrEmpty()) {
            // Prefers the transport's suffix; if that is null or empty, falls back to the
            // shoutcast-v1 metadata suffix, then to "". Both branches give a non-null value, which
            // the non-null assertion below relies on.
            mountSuffix =
                if (transport?.mountSuffix.isNullOrEmpty()) mountPoint?.metadata?.shoucastV1?.mountSuffix
                    ?: "" else transport?.mountSuffix
            Logger.logD("MountSuffix is: $mountSuffix")
        }
        return mountSuffix!!
    }

    // Tries the current selection first, then falls back to the next server, transport and mount point
    private fun generateStream(): String {
        if (mountPoint != null) {
            var stream = concatenateStream()
            if (!stream.isNullOrEmpty()) {
                return stream
            }
            // Each fallback level moves on by at most one candidate per call, and the method
            // returns "" when none of them gives a URL.
            getServer()
            if (server != null) {
                stream = concatenateStream()
                if (!stream.isNullOrEmpty()) {
                    return stream
                }
            }
            // A new transport resets the server index and picks that transport's first server, so
            // servers are retried from the start.
            getTransport()
            if (transport != null) {
                stream = concatenateStream()
                if (!stream.isNullOrEmpty()) {
                    return stream
                }
            }
            // A new mount point resets the transport index and cascades to its first transport and
            // that transport's first server.
            getMountPoint()
            if (mountPoint != null) {
                stream = concatenateStream()
                if (!stream.isNullOrEmpty()) {
                    return stream
                }
            }
        } else {
            // With no current mount point, picking from globalMountIndex selects a whole mount
            // point, transport and server set before the single attempt.
            getMountPoint()
            val stream = concatenateStream()
            if (!stream.isNullOrEmpty()) {
                return stream
            }
        }
        return ""
    }

    private fun getMountPoint() {
        // Past the end the mount point becomes null, and the transport and server are left as they
        // were.
        mountPoint = if (globalMountIndex < mountPoints.size){
           mountPoints[globalMountIndex]
        } else {
            null
        }

        mountPoint?.let {
            globalMountIndex += 1
            globalTransportIndex = 0
            getTransport()
        }
    }

    private fun getServer() {
        // Null when there is no mount point or its servers are used up; otherwise takes the server
        // at the index and advances it.
        server = mountPoint?.let { point ->
            if (globalServerIndex < point.servers.size) {
                val tempServer = point.servers[globalServerIndex]
                globalServerIndex += 1
                tempServer
            } else null
        }
    }

    private fun getTransport() {
        mountSuffix = ""
        // Past the end, or with no mount point, transport becomes null and the current server is
        // kept, since the cascade below only runs for a found transport.
        transport = mountPoint?.let { point ->
            if (globalTransportIndex < point.transports.size) {
                val tempServer = point.transports[globalTransportIndex]
                globalTransportIndex += 1
                tempServer
            } else null
        }
        transport?.let {
            globalServerIndex = 0
            getServer()
        }
    }

    fun getStream(): String {
        // Generates only while data is marked successful and nothing is cached. isSuccess is set
        // even when generateStream returns "", so an empty result is also returned until
        // setStreamFailed or clear resets it.
        if (!stream.isSuccess and isSuccessData) {
            stream.stream = generateStream()
            stream.isSuccess = true
        }
        return stream.stream
    }

    class Mountpoint {
        var serverStatus: Status? = null
        val transports = arrayListOf<Transport>()
        val metadata = Metadata()
        val servers = arrayListOf<Server>()
        var mediFormat: MediaFormat? = null

        var metrixTag: String? = ""
        var mount: String? = ""
        var format: String? = ""
        var bitrate: String? = ""
        var sendpageUrl: String? = "0"
        var timeout: String? = "0"
        var authentication: String? = "0"
    }

    class Status {
        @SerializedName("status-code")
        var statusCode: String? = ""

        @SerializedName("status-message")
        var statusMessage: String? = ""
    }

    class Transport {
        @SerializedName("content")
        var transport: String? = ""
        var mountSuffix: String? = ""
    }

    class Metadata {
        @SerializedName("shoutcast-v1")
        var shoucastV1: MData? = null

        @SerializedName("shoutcast-v2")
        var shoucastV2: MData? = null

        @SerializedName("sse-sideband")
        var sideBand: MData? = null

        class MData(
            var isEnabled: Boolean = false,
            var mountSuffix: String? = "",
            var streamSuffix: String?,
            var metadataSuffix: String? = ""
        ) {

            fun getCorrectSuffix(): String {
                // Falls back from mountSuffix to streamSuffix, treating null and empty alike, and
                // to "" when both are missing.
                return mountSuffix.takeIf { !it.isNullOrEmpty() }
                    ?: streamSuffix.takeIf { !it.isNullOrEmpty() } ?: ""
            }
        }
    }

    class Server {
        @SerializedName("ports")
        var ports = arrayListOf<Port>()
        var port: Port? = null
        var ip: String = ""

        fun createPortWithType(portType: String?) {
            port = Port().apply {
                this.portType = portType
            }
        }

        // First call picks the first port, later calls move on to the port after the current one
        fun getCorrectPort(): Port? {
            // With no current port the first entry of ports is taken.
            port = if (port == null) {
                ports[0]
            } else {
                if (ports.size >= 0)
                    for (i in 0 until ports.size) {
                        // Port does not override equals, so this matches the same object. The next
                        // entry becomes current, and after the last one port turns null so the
                        // following call starts again at ports[0]; e.g. ports [A, B]: null→A, A→B,
                        // B→null, null→A. A current port not in the list stays as it is.
                        if (ports[i] == port) {
                            port = if (i + 1 < ports.size) ports[i + 1] else null
                            break
                        }
                    }
                port
            }
            return port
        }

        fun pushPort() {
            // The finished port joins the list and the in-progress slot is cleared for the next
            // createPortWithType; this also makes getCorrectPort start from ports[0].
            port?.let { ports.add(it) }
            port = null
        }

        fun setPortData(portData: String?) {
            portData?.let {
                // No-op when the value is null or no port is in progress.
                port?.port = portData
            }
        }

        class Port {
            @SerializedName("type")
            var portType: String? = ""

            @SerializedName("content")
            var port: String? = ""
        }
    }

    class MediaFormat(
        var container: String? = "",
        var cuepoints: String? = "",
        var trackScheme: String? = ""
    ) {
        var audio: Audio? = null
    }

    class Audio(
        var index: String? = "0",
        var samplerate: String? = "22050",
        var codec: String? = "mp3",
        var bitrate: String? = "64000",
        var channels: String? = "2"
    )

    ///Setters
    fun setTransport(transport: String?) {
        this.transport?.transport = transport
    }

    fun setPortData(port: String?) {
        this.server?.setPortData(port)
    }

    fun createTransportWithSuffix(mountSuffix: String?) {
        transport = Transport().apply {
            this.mountSuffix = mountSuffix
        }
    }

    fun createMountPoint() {
        mountPoint = Mountpoint()
    }

    fun createServer() {
        server = Server()
    }

    fun createPortWithType(portType: String?) {
        server?.createPortWithType(portType)
    }

    fun pushTransport() {
        // Requires createTransportWithSuffix to have run first, otherwise the non-null assertion
        // throws. The same object is added, so later setTransport calls still change the stored
        // entry.
        mountPoint?.transports?.add(transport!!)
    }

    fun pushPort() {
        server?.pushPort()
    }

    fun setMount(mount: String?) {
        mountPoint?.mount = mount
    }

    fun setAuthentication(authentication: String?) {
        mountPoint?.authentication = authentication
    }

    fun setSendPageUrl(sendPage: String?) {
        mountPoint?.sendpageUrl = sendPage
    }

    fun setTimeout(timeout: String?) {
        mountPoint?.timeout = timeout
    }

    fun setBitrate(bitrate: String?) {
        mountPoint?.bitrate = bitrate
    }

    fun setFormat(format: String?) {
        mountPoint?.format = format
    }

    fun createStatus() {
        mountPoint?.serverStatus = Status()
    }

    /***
    //----------METADATA----------------//
    sse-sideband
    shoutcast-v1
    shoutcast-v2
    ------------------------------------
     ***/

    fun setMetadata(metadata: Metadata.MData, name: String) {
        mountPoint?.metadata?.let {
            // Names other than the three listed are ignored, as is any call made with no current
            // mount point.
            when (name) {
                "shoutcast-v1" -> {
                    it.shoucastV1 = metadata
                }
                "shoutcast-v2" -> {
                    it.shoucastV2 = metadata
                }
                "sse-sideband" -> {
                    it.sideBand = metadata
                }
            }
        }
    }

    fun pushMetadataWithName(
        name: String,
        mountSuffix: String?,
        streamSuffix: String?,
        metadataSuffix: String?,
        isEnabled: Boolean
    ) {
        mountPoint?.metadata?.let {
            when (name) {
                "shoutcast-v1" -> {
                    it.shoucastV1 =
                        Metadata.MData(isEnabled, mountSuffix, streamSuffix, metadataSuffix)
                }
                "shoutcast-v2" -> {
                    it.shoucastV2 =
                        Metadata.MData(isEnabled, mountSuffix, streamSuffix, metadataSuffix)
                }
                "sse-sideband" -> {
                    it.sideBand =
                        Metadata.MData(isEnabled, mountSuffix, streamSuffix, metadataSuffix)
                }
            }
        }
    }

    fun pushServer() {
        server?.let { server ->
            mountPoint?.servers?.add(server)
        }
    }

    fun pushMountPoint() {
        // The current mount point object itself is added, so later setters still write into the
        // stored entry.
        mountPoint?.let { mountPoints.add(it) }
    }

    fun setServerIP(ip: String?) {
        ip?.let {
            server?.ip = it
        }
    }

    fun setServerPort(port: Server.Port) {
        server?.ports?.add(port)
    }

    fun setStatusCode(statusCode: String?): Boolean {
        mountPoint?.serverStatus?.statusCode = statusCode
        // True only when the code parses to a value below 400, e.g. "302" gives true and "404"
        // false. Null gives false, and a non-numeric string makes toInt throw. URL generation
        // separately accepts only 200..299.
        return statusCode?.toInt()?.compareTo(400) == -1
    }

    fun setStatusMessage(message: String?) {
        mountPoint?.serverStatus?.statusMessage = message
    }

    fun setStreamFailed() {
        // The next getStream call regenerates, moving on through the fallback order from the
        // current selection.
        stream.isSuccess = false
    }

    fun createAudio(
        index: String? = "",
        samplerate: String? = "",
        codec: String? = "",
        bitrate: String? = "",
        channels: String? = ""
    ) {
        // Takes effect only after createMediaFormat on the current mount point; these empty-string
        // defaults replace Audio's own defaults.
        mountPoint?.mediFormat?.audio = Audio(index, samplerate, codec, bitrate, channels)
    }

    fun createMediaFormat(
        container: String? = "",
        cuepoints: String? = "",
        trackScheme: String? = ""
    ) {
        mountPoint?.mediFormat = MediaFormat(container, cuepoints, trackScheme)
    }

    class Stream {
        var stream: String = ""
        var isSuccess = false
    }
}
