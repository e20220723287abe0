// Stand-in for the vendor's board server (REST, language files, file parts and the two websockets), on okhttp's
// mockwebserver. Every answer is worked out from its data folder (stubs/server/data) and from what it is sent.
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BoardServer(private val data: File = File(System.getProperty("board.data"))) {
    private val server = MockWebServer()
    private val gson = Gson()
    private val parts = File(System.getProperty("java.io.tmpdir"), "board-server-parts").apply { deleteRecursively(); mkdirs() }
    private val accounts = json("accounts.json").asJsonArray.map { it.asJsonObject }
    private val board = json("board.json").asJsonObject
    private val languages = json("lang/index.json").asJsonArray.map { it.asJsonObject }
    /** The ads, banners and sound packs it lists (files.json). */
    val files = json("files.json").asJsonArray.map { it.asJsonObject }.toMutableList()

    /** Open queue sockets and file sockets with the staff and board token each was opened with. */
    val queueSockets = mutableListOf<Pair<WebSocket, Map<String, String>>>()
    val fileSockets = mutableListOf<WebSocket>()
    /** Every text the app sent on a socket ("queue PING", "file CHECKFILE|[11]"), and every path and query it asked for, in order. */
    val received = mutableListOf<String>()
    val requests = mutableListOf<String>()

    /** The app's origin setting for this server. */
    val origin: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): BoardServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(port)
        System.setProperty("com.mivovel.counter.board.SERVER", origin)
        // The connectivity check's host (ReactiveNetwork's default) is reached through this server as its proxy.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.host == CHECK_HOST) Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port)) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        return this
    }

    /** Closes the sockets the app still holds open, then the server. */
    fun shutdown() {
        (synchronized(queueSockets) { queueSockets.map { it.first } } + synchronized(fileSockets) { fileSockets.toList() }).forEach { it.close(1001, null) }
        server.shutdown()
    }

    private fun json(name: String) = JsonParser.parseString(File(data, name).readText())

    private fun ok(body: Any) = MockResponse().setBody(gson.toJson(body)).setHeader("Content-Type", "application/json")

    private fun answer(request: RecordedRequest): MockResponse {
        // as the check host's proxy: that host answers 204, no body
        if (request.getHeader("Host") == CHECK_HOST) return MockResponse().setResponseCode(204)
        val url = request.requestUrl!!
        synchronized(requests) { requests.add("${url.encodedPath}?${url.encodedQuery ?: ""}") }
        val staff = url.queryParameter("staff_token")
        return when (url.encodedPath) {
            "/CS_Board/login" -> login(JsonParser.parseString(request.body.readUtf8()).asJsonObject)
            "/CS_Board/config" -> config(staff, url.queryParameter("lang") ?: "en")
            "/CS_Board/files" -> ok(fileList(staff, url.queryParameter("type") ?: "ads"))
            "/CS_Board/file" -> ok(fileWrapper(staff, url.queryParameter("file_id")?.toIntOrNull()))
            "/lang/cs/board/cs_board_language.json" -> MockResponse().setBody(languageIndex())
            // A remote server's handshake takes a while; the app subscribes to a socket's events just after
            // opening it and would miss the opened event of an instant loopback answer.
            "/CS_BoardMonitorWS/params" -> MockResponse().withWebSocketUpgrade(queueListener(staff, url.queryParameter("board_token"))).setHeadersDelay(2, TimeUnit.SECONDS)
            "/CS_DownloadFilesWS/params" -> MockResponse().withWebSocketUpgrade(fileListener(staff)).setHeadersDelay(2, TimeUnit.SECONDS)
            else -> file(url.encodedPath)
        }
    }

    private fun account(staff: String?) = accounts.firstOrNull { it["token"].asString == staff }

    private fun login(request: JsonObject): MockResponse {
        val account = accounts.firstOrNull { it["name"].asString == request["login_name"]?.asString }
        val wrong = when {
            account == null -> "login_name"
            account["password"].asString != request["password"]?.asString -> "password"
            account["boards"].asJsonArray.none { it.asString == request["board_token"]?.asString } -> "board_token"
            else -> null
        }
        return if (wrong != null) ok(mapOf("code" to "9001", "message" to "incorrect $wrong", "incorrect_field" to wrong))
        else ok(mapOf("code" to "0000", "message" to "success", "token" to account!!["token"].asString,
            "name" to account["name"].asString, "location" to account["location"].asString, "incorrect_field" to ""))
    }

    /** The board's colours and images, with the location and the queue/counter labels in the language asked. */
    private fun config(staff: String?, lang: String): MockResponse {
        val account = account(staff) ?: return ok(mapOf("code" to "9002", "message" to "unknown staff token"))
        val strings = languageStrings(lang)
        val config = board.deepCopy().apply {
            addProperty("location", account["location"].asString)
            addProperty("lbl_queue_text", strings["display_txt_queue_number"] ?: "")
            addProperty("lbl_counter_text", strings["display_txt_counter_no"] ?: "")
            addProperty("logo_img", "$origin/files/${get("logo_img").asString}")
            addProperty("bg_img", "$origin/files/${get("bg_img").asString}")
        }
        return ok(mapOf("code" to "0000", "message" to "success", "configResponse" to config))
    }

    private fun languageStrings(lang: String): Map<String, String> {
        val file = File(data, "lang/$lang.json").takeIf { it.isFile } ?: return emptyMap()
        return JsonParser.parseString(file.readText()).asJsonObject.entrySet()
            .filter { it.value.isJsonObject }.flatMap { it.value.asJsonObject.entrySet() }
            .associate { it.key to it.value.asString }
    }

    private fun languageIndex() = gson.toJson(mapOf("lang" to languages.map {
        val code = it["code"].asString
        mapOf("code" to code, "name" to it["name"].asString, "link" to "$origin/lang/cs/board/$code.json",
            "version" to json("lang/$code.json").asJsonObject["version_name"].asString)
    }))

    private fun entries(type: String) = files
        .filter { if (type == "sound") it["fileType"].asString == "sound" else it["fileType"].asString != "sound" }

    /** The ads and banners ("ads") or the sound packs ("sound"); a banner's source is its image's URL. */
    private fun fileList(staff: String?, type: String): Any {
        account(staff) ?: return mapOf("code" to "9002", "message" to "unknown staff token")
        return mapOf("code" to "0000", "lstFile" to entries(type).map {
            val source = it["file"].asString
            mapOf("fileId" to it["fileId"].asInt, "orderNo" to it["orderNo"].asInt, "fileType" to it["fileType"].asString,
                "fileSource" to if (it["fileType"].asString == "banner") "$origin/files/$source" else source)
        })
    }

    /** One file's download wrapper: its zip parts, each with its sha256, and the extracted file's sha256. */
    fun fileWrapper(staff: String?, fileId: Int?): Map<String, Any> {
        account(staff) ?: return mapOf("code" to "9002", "message" to "unknown staff token")
        val entry = (entries("ads") + entries("sound")).firstOrNull { it["fileId"].asInt == fileId }
            ?: return mapOf("code" to "9003", "message" to "unknown file")
        val source = File(data, "files/${entry["file"].asString}")
        val name = source.nameWithoutExtension
        val zipParts = zipParts(source)
        return mapOf("code" to "0000", "message" to "success", "FileMaster" to listOf(mapOf(
            "fileId" to fileId, "fileName" to name, "orderNo" to entry["orderNo"].asInt, "fileTotal" to zipParts.size,
            "checksum" to if (source.isFile) sha256(source) else "", "status" to true,
            "zipFilePaths" to zipParts.mapIndexed { i, part ->
                mapOf("no" to i + 1, "name" to part.name, "checksum" to sha256(part), "id" to fileId, "url" to "$origin/files/parts/${part.name}")
            })))
    }

    /** A split zip of the file (or of a folder's files), parts of 64 KiB. */
    private fun zipParts(source: File): List<File> {
        val name = source.nameWithoutExtension
        val dir = File(parts, name)
        if (!dir.isDirectory) {
            dir.mkdirs()
            val files = if (source.isDirectory) source.listFiles()!!.sorted() else listOf(source)
            ZipFile(File(dir, "$name.zip")).createSplitZipFile(files, ZipParameters(), true, 65536)
        }
        return dir.listFiles()!!.sortedBy { it.name }
    }

    private fun file(path: String): MockResponse {
        val file = when {
            path.startsWith("/files/parts/") -> parts.walk().firstOrNull { it.isFile && it.name == path.substringAfterLast('/') }
            path.startsWith("/files/") -> File(data, "files/${path.removePrefix("/files/")}")
            path.startsWith("/lang/cs/board/") -> File(data, "lang/${path.substringAfterLast('/')}")
            else -> null
        }
        return if (file?.isFile == true) MockResponse().setBody(Buffer().write(file.readBytes()))
        else MockResponse().setResponseCode(404)
    }

    private fun queueListener(staff: String?, boardToken: String?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(queueSockets) { queueSockets.add(webSocket to mapOf("staff" to "$staff", "board" to "$boardToken")) }
            if (account(staff) == null) webSocket.send("invalidstaff")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(received) { received.add("queue $text") }
            if (text == "PING") webSocket.send("PONG")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(queueSockets) { queueSockets.removeAll { it.first == webSocket } }
        }
    }

    private fun fileListener(staff: String?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(fileSockets) { fileSockets.add(webSocket) }
        }

        /** CHECKFILE|[ids]: a board whose ad ids differ from its ads list is asked to request it again. */
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(received) { received.add("file $text") }
            if (text.startsWith("CHECKFILE|")) {
                val ids = text.substringAfter("[").substringBefore("]").split(",").filter { it.isNotBlank() }.map { it.trim() }.toSet()
                val listed = if (account(staff) == null) emptySet() else entries("ads").map { it["fileId"].asString }.toSet()
                if (ids != listed) webSocket.send("reqadsbanner")
            } else if (text == "PING") webSocket.send("PONG")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(fileSockets) { fileSockets.remove(webSocket) }
        }
    }

    // The operator's pushes.

    private fun toQueueSockets(text: String, board: String? = null) = synchronized(queueSockets) {
        queueSockets.filter { board == null || it.second["board"] == board }.forEach { it.first.send(text) }
    }

    private fun toFileSockets(text: String) = synchronized(fileSockets) { fileSockets.forEach { it.send(text) } }

    /** The current list: "A001:1" items, queue number and counter. */
    fun currentQueue(queues: List<String>, boardToken: String) = toQueueSockets(gson.toJson(mapOf("event" to "currentq",
        "currentQueue" to queues.map { mapOf("queueNo" to it.substringBefore(':'), "counterNo" to it.substringAfter(':'), "boardToken" to boardToken) })))

    /** A call for a board token; sockets of every board get it, each board keeps its own. */
    fun callQueue(queueNo: String, counterNo: String, boardToken: String) = toQueueSockets(gson.toJson(mapOf("event" to "callqueue",
        "queueNo" to queueNo, "counterNo" to counterNo, "boardToken" to boardToken)))

    fun adsFullScreen(on: Boolean, delay: Long) = toQueueSockets(gson.toJson(mapOf("event" to "adsfullscreen", "fullScreen" to on, "delay" to delay)))

    fun invalidStaff() = toQueueSockets("invalidstaff")

    /** Pushes the download wrapper of every ads ("getadsfiles") or sound ("getsoundfiles") file. */
    fun pushFiles(type: String) {
        val staff = accounts.first()["token"].asString
        entries(type).filter { it["fileType"].asString != "banner" }.forEach {
            val wrapper = fileWrapper(staff, it["fileId"].asInt) + ("event" to if (type == "sound") "getsoundfiles" else "getadsfiles")
            toFileSockets(gson.toJson(wrapper))
        }
    }

    fun reqAdsBanner() = toFileSockets("reqadsbanner")

    companion object {
        const val CHECK_HOST = "clients3.google.com"

        fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    }
}
