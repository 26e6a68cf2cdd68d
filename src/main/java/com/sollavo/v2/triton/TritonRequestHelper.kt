/*
 * Fetches a station's stream-location XML over HTTP, parses it into a TritonStreamModel and hands
 * out the resulting stream through getStream(). The companion's send() keeps one shared instance
 * and calls sendRequest(), which enqueues an OkHttp call. The callback walks the XML with a pull
 * parser: start tags open model objects, text goes to a setter chosen by the last tag name, and
 * end tags push the open object. Two flags gate requests: isProcessing blocks overlapping calls,
 * and canMakeRequest blocks further calls once a body has arrived. repeatRequest() reopens the
 * gate after a delay that doubles up to 60 seconds, clearing the model first.
 */
package com.sollavo.v2.triton

import android.os.Handler
import android.text.TextUtils
import android.util.Xml
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger
import java.io.IOException
import java.io.StringReader
import kotlin.jvm.JvmStatic
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class TritonRequestHelper private constructor(val station: String) {

    /**
     * Read once, when the instance is built; when false, sendRequest, getStream,
     * notifyStreamFailed and repeatRequest do nothing or return an empty string.
     */
    private var isSupported: Boolean = true
    /**
     * True from the moment a call is enqueued until its callback reaches any of its exit paths.
     */
    private var isProcessing: Boolean = false
    /**
     * Holds parsed data across requests; it is emptied only by repeatRequest(), not before each
     * parse.
     */
    private val tritonModel = TritonStreamModel()
    private var canMakeRequest = true

    init {
        isSupported = (SollavoDataStore.getInstance().clientFeatures).isTritonSupported()
    }

    /**
     * Returns 'value' of attribute, or an empty string if it can't be read.
     *
     * @param xmlParser parser positioned on the tag
     * @param attributeName attribute name that you want to get from tag.
     */
    private fun getAttributeByName(xmlParser: XmlPullParser, attributeName: String): String {
        // The empty default is what callers get when the tag has no attributes or the lookup
        // throws.
        var name = ""

        if (xmlParser.attributeCount > 0) {
            try {
                name = xmlParser.getAttributeValue(null, attributeName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return name
    }

    /**
     * Retry wait in milliseconds, starting anywhere from 0 up to but not including 6000, and
     * doubled after each wait in repeatRequest().
     */
    private var randomDelay: Long = Random.nextLong(0, 6000)

    private fun sendRequest() {
        if (!isSupported) {
            return
        }

        // Once a parsed response has arrived, canMakeRequest stays false, so later send() calls
        // do nothing until repeatRequest() sets it back to true.
        if (isProcessing || !canMakeRequest) {
            Logger.logD("Triton request is already in progress")
            return
        }

        isProcessing = true

        // BASE_URL already carries a query string, so the mount is appended with an ampersand.
        val url: String = "${Triton.BASE_URL}&mount=$station"
        val client = OkHttpClient.Builder().build()
        val okRequest: Request = Request.Builder()
            .url(url)
            .get()
            .build()

        // enqueue returns at once; the callbacks below run later on OkHttp's own threads, not on
        // the caller's.
        client.newCall(okRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure leaves canMakeRequest true, so the next send() issues a fresh
                // request.
                isProcessing = false
                tritonModel.setSuccessData(false)
                Logger.logD("TritonHelper: Response failed")
            }

            override fun onResponse(call: Call, response: Response) {
                Logger.logD("TritonHelper: Success response")

                if (response.code != 200) {
                    // The body is never read on this path, so the response is closed here to
                    // release it.
                    response.close()
                    isProcessing = false
                    tritonModel.setSuccessData(false)
                    return
                }

                // A missing body is treated like an empty one.
                val result: String = response.body?.string() ?: ""

                if (TextUtils.isEmpty(result)) {
                    isProcessing = false
                    tritonModel.setSuccessData(false)
                    return
                }

                // Set only once a body is in hand; failed or empty responses leave it true, and a
                // malformed one sets it back, so the next send() can try again.
                canMakeRequest = false

                val xmlParser: XmlPullParser = Xml.newPullParser()
                // With namespace processing off, tag names are matched exactly as written, prefix
                // included.
                xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)

                try {
                xmlParser.setInput(StringReader(result))
                var eventType: Int = xmlParser.eventType
                // The name of the most recent start or end tag; each text event is credited to it.
                var tagName: String = ""

                // Returns false when parsing has to stop
                fun getValue(text: String): Boolean {
                    val value: String = text.trim()

                    if (value.isNotEmpty()) {
                        Logger.logD("TritonRequestHelper: Trying to get a value from tag: $tagName / value= $value")

                        // Text inside an audio tag is stored as the bitrate, the same as a bitrate
                        // tag.
                        when (tagName) {
                            // Metadata
                            "status-message" -> tritonModel.setStatusMessage(value)
                            "timeout" -> tritonModel.setTimeout(value)
                            "format" -> tritonModel.setFormat(value)
                            "status-code" -> {
                                val status = tritonModel.setStatusCode(value)

                                // A rejected status code ends the parse at once, yet the result is
                                // still marked successful and canMakeRequest stays false.
                                if (!status) {
                                    Logger.logD("TritonRequestHelper: Status code is not valid. Skip everything")
                                    tritonModel.setSuccessData(true)
                                    isProcessing = false
                                    Logger.logD("TritonHelper: parse XML ended")
                                    return false
                                }
                            }
                            "send-page-url" -> tritonModel.setSendPageUrl(value)

                            // Audio
                            "bitrate", "audio" -> tritonModel.setBitrate(value)

                            // Server
                            "ip" -> tritonModel.setServerIP(value)
                            "port" -> tritonModel.setPortData(value)
                            "mount" -> tritonModel.setMount(value)
                            "authentication" -> tritonModel.setAuthentication(value)
                            "transport" -> tritonModel.setTransport(value)
                        }

                    }
                    return true
                }

                // Walks events one at a time until the end of the document.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            tagName = xmlParser.name
                            Logger.logD("TritonRequestHelper: Start parsing tag with Name: $tagName")

                            // Container tags create an object here and are pushed when their end
                            // tag arrives below; unlisted tags are ignored.
                            when (tagName) {
                                // Common Data
                                "status" -> tritonModel.createStatus()

                                // Metadata
                                "server" -> tritonModel.createServer()
                                "media-format" -> {
                                    val container = getAttributeByName(xmlParser, "container")
                                    val cuepoints = getAttributeByName(xmlParser, "cuepoints")
                                    val trackScheme = getAttributeByName(xmlParser, "trackScheme")

                                    tritonModel.createMediaFormat(container, cuepoints, trackScheme)
                                }

                                // Audio
                                "audio" -> {
                                    val index = getAttributeByName(xmlParser, "index")
                                    val sampleRate = getAttributeByName(xmlParser, "samplerate")
                                    val codec = getAttributeByName(xmlParser, "codec")
                                    val bitrate = getAttributeByName(xmlParser, "bitrate")
                                    val channels = getAttributeByName(xmlParser, "channels")

                                    tritonModel.createAudio(index, sampleRate, codec, bitrate, channels)
                                }

                                // Server + Mountpoints
                                "port" -> {
                                    val type = getAttributeByName(xmlParser, "type")

                                    tritonModel.createPortWithType(type)
                                }
                                "mountpoint" -> tritonModel.createMountPoint()
                                "transport" -> {
                                    val mountSuffix = getAttributeByName(xmlParser, "mountSuffix")

                                    tritonModel.createTransportWithSuffix(mountSuffix)
                                }

                                // Mountpoint Metadata
                                "shoutcast-v1", "shoutcast-v2", "sse-sideband" -> {
                                    val mountSuffix = getAttributeByName(xmlParser, "mountSuffix")
                                    val streamSuffix = getAttributeByName(xmlParser, "streamSuffix")
                                    val metadataSuffix = getAttributeByName(xmlParser, "metadataSuffix")
                                    val enabled = getAttributeByName(xmlParser, "enabled") == "true"

                                    tritonModel.pushMetadataWithName(tagName, mountSuffix, streamSuffix, metadataSuffix, enabled)
                                }
                            }
                        }
                        // Returning here skips the success block below, because getValue has
                        // already recorded success and cleared isProcessing.
                        XmlPullParser.TEXT -> if (!getValue(xmlParser.text)) return
                        XmlPullParser.END_TAG -> {
                            tagName = xmlParser.name
                            Logger.logD("TritonRequestHelper: Stop parsing tag with Name: $tagName")

                            when (tagName) {
                                // Server + Mountpoints
                                "port" -> tritonModel.pushPort()
                                "transport" -> tritonModel.pushTransport()
                                "server" -> tritonModel.pushServer()
                                "mountpoint" -> tritonModel.pushMountPoint()
                            }
                        }
                    }

                    eventType = xmlParser.next()
                }
                } catch (e: XmlPullParserException) {
                    // A malformed document reopens the gate, but whatever was parsed before the
                    // error stays in the model.
                    canMakeRequest = true
                    isProcessing = false
                    tritonModel.setSuccessData(false)
                    Logger.logD("TritonHelper: parse XML failed")
                    return
                }

                // Reached only after the whole document has been read.
                tritonModel.setSuccessData(true)
                isProcessing = false
                Logger.logD("TritonHelper: parse XML ended")
            }
        })
    }

    fun getStream(): String {
        // Returns an empty string when Triton is not supported.
        return if (isSupported) tritonModel.getStream() else ""
    }

    fun notifyStreamFailed() {
        if (isSupported) {
            tritonModel.setStreamFailed()
        }
    }

    /**
     * Schedules a fresh request after the current delay. The no-argument Handler binds to the
     * calling thread's Looper, so this must be called on a thread that has one.
     */
    fun repeatRequest() {
        if (isSupported) {
            Handler().postDelayed({
                // The wait just used is doubled for next time, capped at 60000. For example, a
                // 2500 ms start gives waits of 2500, 5000, 10000, 20000 and 40000, after which the
                // delay is set to 60000 and stays there.
                if (randomDelay * 2 < 60_000) {
                    randomDelay *= 2
                } else {
                    randomDelay = 60_000
                }

                // The gate is reopened and the model emptied before sending. A request still in
                // flight keeps isProcessing true and blocks this one.
                canMakeRequest = true
                tritonModel.clear()
                sendRequest()
            }, randomDelay)
        }
    }

    /**
     * The getter builds the address on every access, so a change to the property takes effect on
     * the next request.
     */
    companion object Triton {

        /** The Triton server: the system property sollavo.triton.url, else Triton's own. */
        val BASE_URL: String
            get() = System.getProperty("sollavo.triton.url", "https://playerservices.streamtheworld.com") +
                    "/api/livestream?version=1.9"

        /**
         * Reading this before the first send() throws, because lateinit has no default.
         */
        @JvmStatic
        lateinit var instance: TritonRequestHelper

        @JvmStatic
        fun send(stationName: String) {
            // A call for another station starts over with a new instance.
            if (!::instance.isInitialized || instance.station != stationName) {
                instance = TritonRequestHelper(stationName)
            }

            // Repeated calls for the same station reuse the instance, so its flags decide whether
            // anything is sent. A new instance starts with the gate open and a new random delay.
            instance.sendRequest()
        }
    }
}
