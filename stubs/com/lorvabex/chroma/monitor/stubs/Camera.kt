// Stand-in for the camera: an HTTP server on loopback that answers /info with the name it was
// started with and serves a small live page. stop() and start() play a camera that goes out of
// range and comes back. Requests for the camera's own address reach it through the proxy setting
// in pom.xml.
package com.lorvabex.chroma.monitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class Camera(private val name: String, private val port: Int = Integer.getInteger("http.proxyPort")) {
    private var server: HttpServer? = null

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/info") { answer(it, "application/json", JSONObject().put("name", name).toString()) }
            createContext("/") {
                answer(it, "text/html", "<!doctype html><title>$name</title><p>$name live</p>" +
                    "<script>window.chroma = { action: function (a) { document.body.dataset.action = a } }</script>")
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
