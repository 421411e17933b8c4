/*
 * Turns key names into numeric command codes and writes them over the socket held in a
 * SocketRunner, reporting a disconnect to the adapter when a write cannot go out. A connection has
 * to be made first. The job-based connect needs the adapter to be a SkyAdapter. The ip/port
 * connect runs its handshake on the same SocketRunner that sendCommand later writes through.
 * sendKey picks a code and calls sendCommand, which checks timing and socket state before writing,
 * and unknown key names are ignored with no status change.
 */
package app.sky.adapter

import android.content.Context
import com.example.remote.adapters.smart.model.ConnectionDevice
import smart.connect.ConnectStatus
import smart.connect.SmartAdapter

/**
 * Each instance creates its own SocketRunner, and the adapter passed in is the one whose status is
 * set when a command fails.
 */
class SkyConnector(
    val adapter: SmartAdapter
) {

    /**
     * The ip/port connect hands this runner to SocketConnector, and sendCommand reads its socket
     * and lastCommandTime, so that handshake must have run on it before commands can be written.
     */
    val connection = SocketRunner()

    suspend fun connect(context: Context, device: ConnectionDevice) {
        // The cast throws ClassCastException if adapter is any other SmartAdapter type, and this
        // overload does not pass connection to the job.
        SkyStartConnectionJob(adapter as SkyAdapter, context, device).run()
    }

    // Opens the socket to ip:port and runs the box handshake; true when it completed.
    suspend fun connect(ip: String, port: Int): Boolean {
        return SocketConnector(connection, ip, port).initConnectionSequence()
    }

    suspend fun sendCommand(commandId: Int) {
        // True only when at least one millisecond has passed since lastCommandTime. With
        // lastCommandTime 1000 and a clock reading of 1000 the difference is 0, so the write is
        // skipped and the connection is reported as disconnected.
        val isSlowed = (System.currentTimeMillis() - connection.lastCommandTime) > 0
        // False while socket is null, as it is before any connect, so an early sendCommand goes
        // straight to the Disconnected status.
        val isSocketOk = connection.socket?.isConnected == true
        if (isSlowed && isSocketOk) {
            val isWriteSuccessful = connection.writeDoubleCommand(commandId)
            if (isWriteSuccessful)
                return
        }
        // Reached when either check fails or writeDoubleCommand returns false. A new Exception is
        // built each time and nothing is retried.
        adapter.setStatus(
            ConnectStatus.Disconnected(
                Exception("Device killed connection")
            ),
            false
        )
    }

    suspend fun sendKey(key: String) {
        // The when has no else branch, so a key name not listed here sends nothing and leaves the
        // status unchanged. Matching is exact and case-sensitive, so "R" matches record but "r"
        // does not.
        when (key) {
                //region numbers
                "1" -> {
                    sendCommand(0x31)
                }

                "2" -> {
                    sendCommand(0x32)
                }

                "3" -> {
                    sendCommand(0x33)
                }

                "4" -> {
                    sendCommand(0x34)
                }

                "5" -> {
                    sendCommand(0x35)
                }

                "6" -> {
                    sendCommand(0x36)
                }

                "7" -> {
                    sendCommand(0x37)
                }

                "8" -> {
                    sendCommand(0x38)
                }

                "9" -> {
                    sendCommand(0x39)
                }

                "0" -> {
                    sendCommand(0x30)
                }
            //endregion numbers
            //region Navigation
                "up" -> {
                    sendCommand(0x10)
                }

                "down" -> {
                    sendCommand(0x11)
                }

                "left" -> {
                    sendCommand(0x12)
                }

                "right" -> {
                    sendCommand(0x13)
                }

                "select" -> {
                    sendCommand(0x01)
                }

                "back", "back_up" -> {
                    // back and exit send the same code, 0x02. Other names below share codes too,
                    // such as search and organiser with 0x0a, and on_demand and box_office with
                    // 0xf0.
                    sendCommand(0x02)
                }

                "i" -> {
                    sendCommand(0x0e)
                }

                "home", "guide", "tv_guide" -> {
                    sendCommand(0x0b)
                }

                "help" -> {
                    sendCommand(0x09)
                }

                "text", "fav" -> {
                    sendCommand(0x0f)
                }

                "active", "interactive", "apps" -> {
                    sendCommand(0x08)
                }

            "search" -> {
                sendCommand(0x0a)
            }

            "power" -> {
                sendCommand(0x00)
            }

            "organiser", "services", "settings" -> {
                sendCommand(0x0a)
            }

            "side_bar" -> {
                sendCommand(0x08)
            }

            "sky", "tata_home" -> {
                sendCommand(0xf1)
            }

            "on_demand" -> {
                sendCommand(0xf0)
            }

            "box_office", "showcase" -> {
                sendCommand(0xf0)
            }
            //endregion
            //region Media Playback keys
                "yellow" -> {
                    sendCommand(0x22)
                }

                "red" -> {
                    sendCommand(0x20)
                }

                "blue" -> {
                    sendCommand(0x23)
                }

                "green" -> {
                    sendCommand(0x21)
                }

                "exit" -> {
                    sendCommand(0x02)
                }

                "play" -> {
                    sendCommand(0x40)
                }

                "pause" -> {
                    sendCommand(0x41)
                }

                "stop", "plan" -> {
                    sendCommand(0x42)
                }

                "rew", "rewind" -> {
                    sendCommand(0x47)
                }

                "ff" -> {
                    sendCommand(0x45)
                }

                "rec", "R", "record" -> {
                    sendCommand(0x43)
                }
            //endregion Media Playback keys
                "mosaic" -> {
                    // Codes from here on are wider than one byte, and they reach
                    // writeDoubleCommand unchanged like the rest.
                    sendCommand(0xe00c)
                }

                "cancel" -> {
                    sendCommand(0xe00d)
                }

                "+vol", "vole+" -> {
                    sendCommand(0xe003)
                }

                "-vol", "vole-" -> {
                    sendCommand(0xe004)
                }

                "rch" -> {
                    sendCommand(0xe011)
                }

                "low" -> {
                    sendCommand(0xe012)
                }

                "mutee", "tv_mute" -> {
                    sendCommand(0xe005)
                }

                "tv_power" -> {
                    sendCommand(0xef00)
                }

                "stand_by" -> {
                    sendCommand(0xe000)
                }

                "chan_up" -> {
                    sendCommand(0x06)
                }

                "chan_down" -> {
                    sendCommand(0x07)
                }
            }
        }
    companion object {
        /**
         * Always null: a typed null constant, not an empty connector object.
         */
        val empty : SkyConnector? = null
        /**
         * A mutable ArrayList held in the companion, so a change made to it by any caller is seen
         * by every other.
         */
        val ports = arrayListOf(49160, 9006, 5900)
    }
}
