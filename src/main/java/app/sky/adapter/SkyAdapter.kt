/*
 * Runs a Sky set-top box remote by mapping UI buttons and touch-pad gestures to command strings,
 * which all pass through sendCommand to the SkyConnector this adapter owns. The constructor saves
 * its region in App.prefs under "sky_last_sky_type". getExplanation and getConnectionOptions read
 * the region back from there rather than from the constructor argument, so whichever adapter wrote
 * last decides which region they use. Connecting goes through SmartAdapter.startConnectSequence,
 * which arms a timeout of getTimeout() ms and then calls adapterConnectJob. A timeout or stop ends
 * in cancel, which posts an Aborted status.
 */
package app.sky.adapter

import android.content.Context
import com.osfunapps.remoteforskyindia.App
import com.osfunapps.remoteforskyindia.R
import smart.connect.ConnectContract
import smart.connect.ConnectStatus
import smart.connect.SmartAdapter
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.remote.sky.adapters.smart.input.InputType
import com.remote.sky.adapters.smart.input.controls.buttons.RemoteButton
import com.remote.sky.adapters.smart.input.controls.buttons.RemoteButtonItem
import com.remote.sky.adapters.smart.input.controls.touchpad.Direction
import com.remote.sky.adapters.smart.input.controls.touchpad.TouchPadButton
import com.remote.sky.adapters.smart.input.controls.touchpad.TouchPadListener
import com.remote.sky.adapters.smart.input.options.ConnectionOptions
import com.remote.sky.adapters.smart.input.options.ConnectionOptionsProvider
import com.remote.sky.adapters.smart.timeout.ConnectionListener
import com.remote.sky.config.RemoteConfigHelper
import com.remote.sky.data.remotes.RemoteObject
import app.learnmore.LearnMoreSmartBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SkyAdapter(skyType: Region) : SmartAdapter(), ConnectionOptionsProvider,
    TouchPadListener, ConnectContract, ConnectionListener {

    /**
     * Allows 8 seconds per SkyConnector.ports entry plus 5 seconds, e.g. 3 entries give 8000 * 3 +
     * 5000 = 29000 ms.
     */
    private val timeoutMs: Long = (8_000L * SkyConnector.ports.size) + 5000L
    /**
     * The connector receives this adapter at construction and forwards every key through sendKey.
     */
    internal val connector = SkyConnector(this)

    init {
        // Written on every construction; the !! reads in getExplanation and getConnectionOptions
        // depend on this write having happened at least once.
        App.prefs.put("sky_last_sky_type", skyType)
    }

    override fun getName(): String {
        return SkyAdapter::class.java.simpleName
    }

    /**
     * Each command string is sent through sendCommand to SkyConnector.sendKey.
     */
    override fun getBackButtons(): ArrayList<RemoteButtonItem> {
        return arrayListOf(
            RemoteButton(R.string.btn_back, "back"),
            RemoteButton(R.string.btn_home, "home"),
            RemoteButton(R.string.btn_sky, "sky"),
            RemoteButton(R.string.btn_vol_down, "vole-"),
            RemoteButton(R.string.btn_vol_up, "vole+"),
        )
    }

    override fun getTimeout(): Long {
        return timeoutMs
    }

    /**
     * Every button, tap, swipe and scroll handler below ends here, so this is the single path to
     * the device.
     */
    override suspend fun sendCommand(what: String) {
        connector.sendKey(what)
    }

    fun cancel() {
        // Posts rather than sets the status. failReason is null unless stopWithReason stored one
        // first, giving Aborted(null) when cancel is called directly.
        setStatus(ConnectStatus.Aborted(failReason))
    }

    override suspend fun sendPairCommand(what: String, pairWhat: String) {
        println("sending: $what and $pairWhat")
    }


    override fun getLabelRes(): Int {
        return R.string.go_back_lower
    }

    override suspend fun onBack(context: Context) {
        sendCommand("back")
    }

    /**
     * The id 2 given here is the one onTouchPadSurfaceViewScroll checks to change the volume.
     */
    override fun getVolumeButtons(): ArrayList<TouchPadButton> {
        return arrayListOf(
            TouchPadButton(
                R.string.control_volume,
                2
            )
        )
    }

    /**
     * Ids 1, 2 and 3 match the branches in onTouchPadSurfaceViewTap, so changing one means
     * changing both.
     */
    override fun getSelectButtons(): ArrayList<TouchPadButton> {
        return arrayListOf(
            TouchPadButton(R.string.btn_select_lower, 1),
            TouchPadButton(R.string.go_back_lower, 2),
            TouchPadButton(R.string.go_home_lower, 3)
        )
    }

    override fun getSupportedInputTypes(remoteObj: RemoteObject): ArrayList<InputType> {
        return arrayListOf(InputType.REMOTE, InputType.TOUCH_PAD)
    }

    /**
     * Each compass direction maps to an arrow command, for example NORTH to "up" and WEST to
     * "left".
     */
    override suspend fun onTouchPadSurfaceViewNavigate(context: Context, direction: Direction) {
        when (direction) {
            Direction.NORTH -> {
                sendCommand("up")
            }
            Direction.EAST -> {
                sendCommand("right")
            }
            Direction.SOUTH -> {
                sendCommand("down")
            }
            Direction.WEST -> {
                sendCommand("left")
            }
        }
    }

    /**
     * Any id other than 1, 2 or 3 sends nothing.
     */
    override suspend fun onTouchPadSurfaceViewTap(context: Context, button: Int) {
        if (button == 1) sendCommand("select")
        else if (button == 2) sendCommand("back")
        else if (button == 3) sendCommand("home")
    }

    override suspend fun onTouchPadSurfaceViewScroll(
        context: Context,
        button: Int,
        direction: Direction
    ) {
        // Only the volume button (id 2) reacts. NORTH sends "vole+", SOUTH sends "vole-", and any
        // other direction or button is ignored.
        when (button) {
            2 -> {
                when (direction) {
                    Direction.NORTH -> {
                        sendCommand("vole+")
                    }
                    Direction.SOUTH -> {
                        sendCommand("vole-")
                    }
                    else -> {}
                }
            }
        }
    }

    override fun connect() {

    }

    // Runs the connection to the given device on the IO dispatcher
    suspend fun adapterConnectJob(context: Context, device: ConnectionDevice) {
        withContext(Dispatchers.IO) {
            connector.connect(context, device)
        }
    }

    override fun getExplanation(): LearnMoreSmartBundle? {
        // The when has no else branch, so these cases cover every Region value. If the preference
        // was never written, the !! throws.
        return when (App.prefs.getEnum("sky_last_sky_type", Region::class.java)!!) {
            Region.DE, Region.UK -> null
            Region.TATA -> LearnMoreSmartBundle(
                R.string.sky_tata_wifi_explanation,
                RemoteConfigHelper.getInstance().getString("youtube_link_tata_sky_dungle_manual")
            )
        }
    }

    override fun getConnectionOptions(context: Context): ConnectionOptions {
        // DE and UK share one option set; TATA has its own strings and video key.
        return when (App.prefs.getEnum("sky_last_sky_type", Region::class.java)!!) {
            Region.DE, Region.UK -> ConnectionOptions(
                R.string.sky,
                R.string.sky_manual_connection,
                RemoteConfigHelper.getInstance()
                    .getString("youtube_link_sky_manual_ip"),
            )
            Region.TATA -> ConnectionOptions(
                R.string.sky_tata, R.string.sky_tata_manual_connection,
                RemoteConfigHelper.getInstance()
                    .getString("youtube_link_sky_tata_manual_ip"),
            )
        }
    }
}
