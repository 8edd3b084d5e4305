/*
 * Keeps one TLS connection to a fixed broker host and port on a background thread, registers on it
 * with a client id and password, and exchanges length-prefixed UTF-8 text frames. connect() stops
 * any earlier worker and starts a new one. The worker connects, registers and reads frames until
 * an error, then closes the socket and retries every two seconds while it is still current.
 * Register and Ping frames are handled here and every other frame goes whole to onPacketReceived,
 * while sendPacket may write from other threads through writeLock.
 */
package com.dorvelin.remoteviewer

import android.util.Base64
import android.util.Log
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class BrokerDataChannel(
    private val onPacketReceived: (String) -> Unit,
    private val onStatusChanged: (String, Boolean) -> Unit) : Closeable
{
    companion object
    {
        private const val TAG = "RemoteViewerDataChannel"

        private const val SERVER_HOST = "broker.relay.example"
        private const val SERVER_DATA_PORT = 9245

        private const val CONNECT_TIMEOUT_MS = 10000
        private const val MAX_PACKET_SIZE = 16 * 1024 * 1024
    }

    // True from connect() until stop(); together with workerThread it decides whether a worker is
    // still current.
    private val running = AtomicBoolean(false)
    // Keeps the length prefix and payload of one frame together when the worker's Pong replies and
    // callers of sendPacket write at once.
    private val writeLock = Any()
    // Held by a worker for its whole loop, so a stopped worker ends before the next one uses the
    // socket fields.
    private val workerLock = Any()

    @Volatile private var workerThread: Thread? = null
    @Volatile private var socket: SSLSocket? = null
    @Volatile private var input: DataInputStream? = null
    @Volatile private var output: DataOutputStream? = null

    // The last accepted credentials, used to skip a repeated connect() and as the client id field
    // of every sendPacket frame.
    @Volatile private var registeredClientId: String = ""
    @Volatile private var registeredPassword: String = ""

    fun connect(clientId: String, password: String)
    {
        val safeClientId = clientId.trim()
        val safePassword = password.trim()

        if (safeClientId.isEmpty())
            return

        if (safePassword.isEmpty())
            return

        // Calling again with the same trimmed credentials while running keeps the current worker
        // instead of reconnecting.
        if (running.get() && safeClientId == registeredClientId && safePassword == registeredPassword)
            return

        // Tears down any earlier connection and worker before the new credentials are stored. The
        // new worker is current before it starts, so the earlier one sees that it was stopped.
        stop()
        registeredClientId = safeClientId
        registeredPassword = safePassword
        running.set(true)

        // The new worker blocks on workerLock until the old worker's loop returns, then uses the
        // credentials captured here rather than the fields.
        val thread = Thread({ synchronized(workerLock) { socketLoop(safeClientId, safePassword) } }, "RemoteViewer-BrokerDataChannel")
        thread.isDaemon = true
        workerThread = thread
        thread.start()
    }

    fun stop()
    {
        running.set(false)

        // Closing the socket makes a blocked connect, handshake or readFully in the worker throw,
        // so the loop can notice that it was stopped.
        try { socket?.close() } catch (ignored: Throwable) {}
        socket = null
        input = null
        output = null

        try { workerThread?.interrupt() } catch (ignored: Throwable) {}
        workerThread = null
    }

    override fun close()
    {
        stop()
    }

    // A worker that stop() or a later connect() replaced is no longer current.
    private fun isCurrentWorker(): Boolean = running.get() && workerThread === Thread.currentThread()

    private fun socketLoop(clientId: String, password: String)
    {
        while (isCurrentWorker())
        {
            try
            {
                connectOnce(clientId, password)
                readLoop()
            }
            catch (ex: Throwable)
            {
                // A stop or newer connect also makes calls throw by closing the socket; that
                // expected exception is neither logged nor reported.
                if (isCurrentWorker())
                {
                    Log.e(TAG, "Broker TLS data channel error", ex)
                    onStatusChanged("Broker TLS data channel disconnected. Reconnecting...", true)
                }
            }
            finally
            {
                // Runs after failure and after a normal return alike; it cannot clear a newer
                // worker's fields, because that worker only enters its loop once this one releases
                // workerLock.
                closeSocketOnly()
            }

            if (isCurrentWorker())
            {
                // An interrupt from stop() ends the two-second wait early, and the loop condition
                // then fails.
                try { Thread.sleep(2000) } catch (ignored: InterruptedException) {}
            }
        }
    }

    private fun connectOnce(clientId: String, password: String)
    {
        val tlsSocket = createTlsSocket(SERVER_HOST, SERVER_DATA_PORT)
        socket = tlsSocket
        input = DataInputStream(tlsSocket.getInputStream())
        output = DataOutputStream(tlsSocket.getOutputStream())

        sendDataRegister(clientId, password)
        // Reported once the register frame is written, before the broker answers; ready or failed
        // comes from the Register reply in handlePacket.
        onStatusChanged("Broker TLS data channel registered.", false)
    }

    private fun createTlsSocket(host: String, port: Int): SSLSocket
    {
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val tlsSocket = factory.createSocket() as SSLSocket
        // Stored at once, so a failed connect or handshake still closes it in socketLoop's finally.
        socket = tlsSocket

        tlsSocket.tcpNoDelay = true
        tlsSocket.keepAlive = true
        // Times out after 10 s, but no read timeout is set, so later reads block until data
        // arrives or the socket is closed.
        tlsSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)

        val sslParameters = tlsSocket.sslParameters
        // Makes the handshake check the certificate against the host name, and SNI sends that
        // name; both must be set before startHandshake.
        sslParameters.endpointIdentificationAlgorithm = "HTTPS"
        sslParameters.serverNames = listOf(SNIHostName(host))
        tlsSocket.sslParameters = sslParameters

        tlsSocket.startHandshake()
        return tlsSocket
    }

    private fun readLoop()
    {
        val localInput = input ?: return

        // Ends only when the worker stops being current or a read throws; an exception reaches
        // socketLoop, which closes the socket and reconnects.
        while (isCurrentWorker())
        {
            val packet = readFrame(localInput)
            handlePacket(packet)
        }
    }

    private fun handlePacket(packet: String)
    {
        // Frames look like command|clientId|params, and limit 3 keeps any further bars inside
        // params. With two parts the second is taken as params, and with one there are none.
        val parts = packet.split("|", limit = 3)

        if (parts.isEmpty())
            return

        val command = parts[0].trim()
        val encodedParams = if (parts.size >= 3) parts[2] else if (parts.size >= 2) parts[1] else ""
        val parameters = decodeParams(encodedParams)

        if (command.equals("Register", true))
        {
            // Success only when the first decoded parameter is Success, ignoring case and spaces;
            // a missing or undecodable parameter counts as failure.
            val result = parameters.firstOrNull()?.trim() ?: ""
            val success = result.equals("Success", true)

            if (success)
                onStatusChanged("Broker TLS data channel ready.", false)
            else
                onStatusChanged("Broker TLS data channel registration failed.", true)

            return
        }

        if (command.equals("Ping", true))
        {
            sendPacket("Pong", listOf(System.currentTimeMillis().toString()))
            return
        }

        // Any other command is passed on as the whole raw frame, its parameters still encoded.
        onPacketReceived(packet)
    }

    private fun sendDataRegister(clientId: String, password: String)
    {
        val encodedPassword = Base64.encodeToString(password.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        val packet = "DataRegister|$clientId|$encodedPassword"
        sendRawPacket(packet)
    }

    fun sendPacket(command: String, parameters: List<String>)
    {
        val safeCommand = command.trim()

        if (safeCommand.isEmpty())
            return

        // Parameters are joined with U+001F and Base64-encoded, the inverse of decodeParams. An
        // empty list and a list holding one empty string both give an empty params field and
        // decode to an empty list.
        val joined = parameters.joinToString("\u001F")
        val encoded = Base64.encodeToString(joined.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        sendRawPacket("$safeCommand|$registeredClientId|$encoded")
    }

    private fun sendRawPacket(payload: String)
    {
        // With no open connection the frame is dropped silently, so packets sent while
        // reconnecting are lost.
        val localOutput = output ?: return
        val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8)
        // The length prefix is little-endian: a 300-byte payload gives the bytes 2C 01 00 00.
        val lengthBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payloadBytes.size).array()

        synchronized(writeLock)
        {
            localOutput.write(lengthBytes)
            localOutput.write(payloadBytes)
            localOutput.flush()
        }
    }

    private fun readFrame(localInput: DataInputStream): String
    {
        val lengthBytes = ByteArray(4)
        localInput.readFully(lengthBytes)

        val length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt()

        // A zero, negative or oversized length throws, so a corrupt prefix ends this connection
        // instead of allocating the buffer.
        if (length <= 0 || length > MAX_PACKET_SIZE)
            throw IllegalStateException("Invalid broker TLS data packet length: $length")

        val payloadBytes = ByteArray(length)
        localInput.readFully(payloadBytes)

        return String(payloadBytes, StandardCharsets.UTF_8)
    }

    fun decodeParams(encodedParams: String): List<String>
    {
        if (encodedParams.isEmpty())
            return listOf()

        return try
        {
            // Invalid Base64 throws, and the catch below logs it and returns an empty list instead
            // of passing it on.
            val decoded = Base64.decode(encodedParams, Base64.DEFAULT)
                .toString(StandardCharsets.UTF_8)

            if (decoded.isEmpty())
                listOf()
            else
                decoded.split('\u001F')
        }
        catch (ex: Throwable)
        {
            Log.e(TAG, "Failed to decode broker TLS data params", ex)
            listOf()
        }
    }

    private fun closeSocketOnly()
    {
        // Unlike stop(), leaves running and workerThread untouched, so the loop can reconnect.
        try { socket?.close() } catch (ignored: Throwable) {}
        socket = null
        input = null
        output = null
    }
}
