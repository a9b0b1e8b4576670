package com.velrarel.desktop

import androidx.compose.ui.window.application
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow

val incoming = MutableStateFlow<String?>(null)

private const val IPC_PORT = 47913

fun main(args: Array<String>) {
    val url = args.firstOrNull { it.startsWith("velrarel://", ignoreCase = true) }
    val lo = InetAddress.getLoopbackAddress()
    val server = runCatching { ServerSocket(IPC_PORT, 5, lo) }.getOrNull()
    if (server == null) {
        // Already running: hand the signal or deep link to that instance and exit.
        runCatching {
            Socket(lo, IPC_PORT).use { s ->
                s.getOutputStream().write(((url ?: "show") + "\n").toByteArray())
            }
        }
        exitProcess(0)
    }
    Thread {
        while (true) {
            // A failed accept ends the loop, while a failed read only skips that connection.
            val sock = runCatching { server.accept() }.getOrNull() ?: break
            runCatching {
                sock.use { s -> incoming.value = s.getInputStream().bufferedReader().readLine()?.trim() }
            }
        }
    }.apply { isDaemon = true }.start()
    // The launch link is set after the listener starts, and the StateFlow keeps only the latest
    // value.
    if (url != null) incoming.value = url
    // Stop the engine when the process exits.
    Runtime.getRuntime().addShutdownHook(Thread { Core.stopBlocking() })
    application { App() }
}
