/*
 * Part of the firebase-storage stand-in: the small http server behind download URLs. It answers
 * GET /v0/b/BUCKET/o/<url-encoded object path> with the object's bytes from the storage folder
 * (404 when missing). It starts on first use, on daemon threads, and binds to
 *   rensavik.storage.host (system property, default 127.0.0.1)
 *   rensavik.storage.port (system property, default 0: any free port).
 */
package com.google.firebase.storage

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.net.URLDecoder

internal object StorageServer {
    private var server: ServerSocket? = null
    private val host = System.getProperty("rensavik.storage.host") ?: "127.0.0.1"

    @Synchronized
    fun baseUrl(storage: FirebaseStorage): String {
        val running = server ?: start(storage).also { server = it }
        return "http://$host:${running.localPort}"
    }

    private fun start(storage: FirebaseStorage): ServerSocket {
        val port = System.getProperty("rensavik.storage.port")?.toInt() ?: 0
        val socket = ServerSocket(port, 50, InetAddress.getByName(host))
        daemon { while (true) socket.accept().let { client -> daemon { answer(client, storage) } } }
        return socket
    }

    private fun daemon(body: () -> Unit) = Thread(body, "storage-server").apply { isDaemon = true }.start()

    private fun answer(client: Socket, storage: FirebaseStorage) = client.use {
        val reader = client.getInputStream().bufferedReader()
        val target = reader.readLine()?.split(' ')?.getOrNull(1) ?: return@use
        while (!reader.readLine().isNullOrEmpty()) {}
        val prefix = "/v0/b/${storage.bucket}/o/"
        val rawPath = target.substringBefore('?')
        val file = File(storage.root, URLDecoder.decode(rawPath.removePrefix(prefix).replace("+", "%2B"), "UTF-8"))
        val inside = file.canonicalPath.startsWith(storage.root.canonicalPath + File.separator)
        val out = client.getOutputStream()
        if (!rawPath.startsWith(prefix) || !inside || !file.isFile) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        } else {
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            out.write("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${file.length()}\r\nConnection: close\r\n\r\n".toByteArray())
            file.inputStream().use { it.copyTo(out) }
        }
        out.flush()
    }
}
