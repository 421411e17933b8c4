package app.sky.adapter

import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SocketRunner {
    var socket: Socket? = null
    var input: InputStream? = null
    var output: DataOutputStream? = null
    var lastCommandTime = 0L
    var packetLength = -1

    /**
     * Test a packet of data for readiness.
     * A buffer of at least 24 bytes marks the handshake as complete.
     * Otherwise the first [packetLength] bytes are echoed back to the server,
     * and from then on only a single byte is echoed.
     * @return returns success enum
     */
    suspend fun isBufferSizeLegal(bs: ByteArray): ConnectReadiness {
        return try {
            // A reply of 24 bytes or more ends the handshake whatever packetLength is.
            if (bs.size >= 24) {
                ConnectReadiness.SUFFICIENT
            } else if (packetLength < 1) {
                ConnectReadiness.EXCEPTION
            } else {
                // Throws, and so yields EXCEPTION, when bs is shorter than packetLength, e.g. a
                // 10-byte reply with packetLength 12.
                val sub = bs.copyOfRange(0, packetLength)
                // Every later short reply echoes only its first byte.
                packetLength = 1
                writeToSocket(sub, true)
                ConnectReadiness.NOT_READY
            }
        } catch (_: Exception) {
            ConnectReadiness.EXCEPTION
        }
    }

    /**
     * Writes a double command.
     * First, the command is written with its second byte set to 1 without flushing,
     * then the same command is written with the second byte reset to zero and flushed.
     * @param keyCode key code encoded into the last two bytes of the command
     * @return true if the byte arrays could be written correctly
     */
    suspend fun writeDoubleCommand(keyCode: Int): Boolean {
        var command = byteArrayOf(
            4, 1, 0, 0, 0, 0,
            (keyCode / 16 + 224).toByte(),
            (keyCode % 16).toByte()
        )
        if (!writeToSocket(command, false))
            return false
        // A fresh copy, so setting byte 1 leaves the array from the first write unchanged.
        command = command.copyOfRange(0, command.size)
        command[1] = 0

        if (!writeToSocket(command, true))
            return false
        // Set only after both writes succeed.
        lastCommandTime = System.currentTimeMillis()

        return true
    }


    /**
     * Writes an array of bytes to the socket output stream
     * @param bytes bytes to send
     * @param flush flush after writing or not
     * @return true if the byte arrays could be written correctly
     */
    suspend fun writeToSocket(bytes: ByteArray, flush: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                output!!.run {
                    write(bytes)
                    if (flush)
                        flush()
                }
                // Only IOException becomes false; other exceptions leave this call.
                true
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        }
    }
}
