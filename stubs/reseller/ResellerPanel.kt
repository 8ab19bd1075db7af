// Stand-in for the reseller billing panel, a billing and sign-in service that is not rebuilt here: an HTTP server
// on 127.0.0.1 for the five calls of com.app.webservice.ApiService. It answers unpaid: login and PIN check answer
// "PIN not found" for every PIN that no test's own call has registered with registerPin. It lists the .ovpn
// profiles of the folder it is given, with the credentials given at its start, and serves their bytes.
package reseller

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class ResellerPanel(port: Int, private val folder: File, credentials: String, private val version: Int = 1) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val expiryDates = ConcurrentHashMap<String, String>()
    private val encodedCredentials = Base64.getEncoder().encodeToString(credentials.toByteArray())

    init {
        server.createContext("/reseller/api/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Sells a PIN that is valid until [expiryDate] (yyyy-MM-dd). */
    fun registerPin(pin: String, expiryDate: String) {
        expiryDates[pin] = expiryDate
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/reseller/api/")
        val pin = form(exchange)["login_pin"]
        when {
            path == "user/login" -> reply(exchange, answer(refusal(pin) ?: "Logged in successfully"))
            path == "check/pin" -> reply(exchange, answer(refusal(pin) ?: expiryDates.getValue(pin!!)))
            path == "user/logout" -> reply(exchange, answer("Logged out successfully"))
            path == "vpn/setting/index.php" -> reply(exchange, Gson().toJson(settings()).toByteArray())
            path.startsWith(FILES) -> {
                val file = File(folder, path.removePrefix(FILES))
                if (file.parentFile == folder && file.isFile) reply(exchange, file.readBytes())
                else exchange.sendResponseHeaders(404, -1)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun refusal(pin: String?): String? {
        val expiryDate = pin?.let { expiryDates[it] } ?: return "PIN not found"
        return if (LocalDate.parse(expiryDate).isBefore(LocalDate.now())) "Pin expired on $expiryDate" else null
    }

    private fun settings(): Map<String, Any> {
        val files = folder.listFiles { file -> file.extension == "ovpn" }.orEmpty().sortedBy { it.name }
        return mapOf(
            "success" to true,
            "message" to "VPN settings",
            "version" to version,
            "data" to files.map {
                mapOf(
                    "profile_name" to it.name,
                    "file_name" to it.nameWithoutExtension,
                    "credentials" to encodedCredentials,
                    "download_url" to "reseller/api/$FILES${it.name}"
                )
            }
        )
    }

    private fun form(exchange: HttpExchange) = String(exchange.requestBody.readBytes()).split("&")
        .filter { it.contains("=") }
        .associate { field ->
            field.split("=", limit = 2).let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }
        }

    private fun answer(data: String) = Gson().toJson(mapOf("message" to "", "data" to data)).toByteArray()

    private fun reply(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        private const val FILES = "vpn/files/"
    }
}
