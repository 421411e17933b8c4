/*
 * Runs the main screen around one SkyAdapter for the TATA region, created in onCreate and shared
 * with PowerTextSender. Connecting goes through the adapter, whether from the typed address or a
 * tapped row of found boxes. The adapter's status feeds the status line, and each Connected status
 * records the current device and posts a tab rebuild. A search runs the three discoverers at once,
 * each stopped after its own timeout. Tabs and pager pages follow the adapter's supported input
 * types, and the fragment back stack decides whether back goes to the box.
 */
package com.osfunapps.remoteforskyindia.pelrelix

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ads.AdService
import app.ads.model.AdType
import app.learnmore.ContentContainerProvider
import app.learnmore.LearnMoreFragment
import app.learnmore.LearnMoreParentCallback
import app.learnmore.LearnMoreSmartBundle
import app.pelrelix.ActivityRunnable
import app.pelrelix.OnlineScreen
import app.pelrelix.PelreLixListener
import app.pelrelix.PelreLixViewModel
import app.pelrelix.PelreLixViewModelFactory
import app.pelrelix.PopInterLegalCheck
import app.pelrelix.TabPageChangeListener
import app.pelrelix.TabsPaddingRunnable
import app.pelrelix.sender.PowerTextSender
import app.sky.adapter.Region
import app.sky.adapter.SkyAdapter
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.example.remote.adapters.smart.search.DeviceDiscoverer
import com.osfunapps.remoteforskyindia.App
import com.osfunapps.remoteforskyindia.R
import com.osfunapps.remoteforskyindia.databinding.ActivityPelreLixBinding
import com.remote.sky.adapters.smart.input.InputType
import com.remote.sky.data.remotes.RemoteObject
import com.remote.sky.models.Device
import com.remote.sky.models.DeviceType
import search.types.connectsdk.ConnectSdkSearchAdapter
import search.types.lanscan.LanScannerSearchAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import search.types.upnp.UPnPDiscoverer
import smart.connect.ConnectStatus

/**
 * The main screen: the box's address and connect button, the connect status, the boxes found on
 * the network, and one tab per input type the adapter supports.
 */
class PelreLixActivity : FragmentActivity(), PelreLixListener, LearnMoreParentCallback {

    lateinit var binding: ActivityPelreLixBinding
    lateinit var viewModel: PelreLixViewModel
    /**
     * Created in onCreate. Connecting, status, tabs and the back key all go through it.
     */
    lateinit var adapter: SkyAdapter
    var tabsHeight: Int? = null
    /**
     * Starts empty. refreshTabs replaces it only when the adapter's list differs, as when [] is
     * compared with [REMOTE, TOUCH_PAD] on a first call.
     */
    private var inputTypes = ArrayList<InputType>()
    private val remoteObject = RemoteObject()
    /**
     * Set by a fragment through registerLearnMore, and null until one registers.
     */
    var learnMore: ContentContainerProvider? = null
    private val discoverers = listOf(UPnPDiscoverer(), LanScannerSearchAdapter(), ConnectSdkSearchAdapter())
    /**
     * Holds the discoverers whose search is still running. A non-empty set means a search is in
     * progress, and removal from it makes stopSearch act once per discoverer.
     */
    private val searching = HashSet<DeviceDiscoverer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPelreLixBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, PelreLixViewModelFactory(this)).get(PelreLixViewModel::class.java)
        adapter = SkyAdapter(Region.TATA)
        // The shared sender points at the adapter of the most recently created activity.
        PowerTextSender.getInstance().adapter = adapter
        // Every status change goes through showStatus, which also records the device and rebuilds
        // the tabs on Connected.
        adapter.status.observe(this) { showStatus(it) }
        binding.connectButton.setOnClickListener { connect() }
        showConnectionOptions()
        binding.searchButton.setOnClickListener { search() }
        binding.viewPager.registerOnPageChangeCallback(TabPageChangeListener(this))
        refreshTabs()
        // Posted, so the padding runnable runs later on the UI thread, after onCreate has
        // returned.
        binding.tabsContainer.post(TabsPaddingRunnable(this, binding.viewPager))
    }

    private fun connect() {
        val ip = binding.addressInput.text.toString().trim()
        connect(ConnectionDevice(ip, ip))
    }

    private fun connect(device: ConnectionDevice) {
        lifecycleScope.launch {
            // The result callback is ignored. Progress and outcome reach the screen only through
            // the adapter's status.
            adapter.startConnectSequence(this@PelreLixActivity, device) { _, _ -> }
        }
    }

    private fun showConnectionOptions() {
        val options = adapter.getConnectionOptions(this)
        binding.helpTitle.setText(options.title)
        binding.helpText.setText(options.manualConnection)
        binding.helpVideoLink.text = getString(R.string.help_video_link, options.videoLink)
        // Each press adds a new LearnMoreFragment to the back stack through showFragment.
        binding.learnMoreButton.setOnClickListener { showFragment(LearnMoreFragment()) }
        binding.backButton.setText(adapter.getLabelRes())
        // Back goes through onBackPressed, so while connected with no fragment shown it becomes
        // the box's back key.
        binding.backButton.setOnClickListener { onBackPressed() }
    }

    override fun registerLearnMore(provider: ContentContainerProvider) {
        learnMore = provider
    }

    override fun getLearnMoreBundle(): LearnMoreSmartBundle? = adapter.getExplanation()

    /**
     * Runs every discoverer for its own timeout and lists what they find, one row per address; a
     * press while a search runs is ignored. The LAN scan's list knows addresses only: a device
     * reported by name (UPnP, Connect SDK) takes over the row of its address.
     */
    private fun search() {
        if (searching.isNotEmpty()) return
        // Rows from the last search are cleared only when a new search actually starts.
        binding.devicesList.removeAllViews()
        for (discoverer in discoverers) {
            searching.add(discoverer)
            // Discoverer callbacks may arrive off the main thread, so rows are changed on the UI
            // thread. A single reported device counts as named and may retitle an existing row.
            discoverer.callback = { device -> runOnUiThread { showDevice(device, true) } }
            // Entries from a batch only fill in addresses that are not yet listed.
            discoverer.devicesCallback = { devices -> runOnUiThread { devices.forEach { showDevice(it, false) } } }
            lifecycleScope.launch { discoverer.startSearch(this@PelreLixActivity) }
            // A second coroutine ends each search after that discoverer's own timeout, independent
            // of the others. lifecycleScope cancels both coroutines when the activity is
            // destroyed.
            lifecycleScope.launch {
                delay(discoverer.getTimeout())
                stopSearch(discoverer)
            }
        }
    }

    private fun stopSearch(discoverer: DeviceDiscoverer) {
        // remove returns true only the first time, so a discoverer's stopSearch runs once, whether
        // the timeout or onDestroy reaches here first.
        if (searching.remove(discoverer)) discoverer.stopSearch()
    }

    private fun showDevice(device: ConnectionDevice, named: Boolean) {
        // Rows are keyed by IP through their view tag.
        val listed = binding.devicesList.findViewWithTag<TextView>(device.ip)
        // An entry from a batch never replaces a row that is already listed, whatever source made
        // that row. Only a named report updates an existing row.
        if (listed != null && !named) return
        val row = listed ?: TextView(this).also {
            it.tag = device.ip
            it.setPadding(0, 16, 0, 16)
            binding.devicesList.addView(it)
        }
        // Text and click target are set for new and taken-over rows alike, so a taken-over row
        // connects with the named device.
        row.text = getString(R.string.found_device, device.name, device.ip)
        row.setOnClickListener { connect(device) }
    }

    private fun showStatus(status: ConnectStatus) {
        // Failed and Disconnected show their exception's message, which leaves the text empty when
        // it is null. NewStatus prefers its name and falls back to its string resource.
        binding.statusText.text = when (status) {
            is ConnectStatus.Idle -> getString(R.string.status_idle)
            is ConnectStatus.Waiting, is ConnectStatus.Connecting -> getString(R.string.status_connecting)
            is ConnectStatus.Connected -> getString(R.string.status_connected)
            is ConnectStatus.Failed -> status.exception.message
            is ConnectStatus.Disconnected -> status.reason.message
            is ConnectStatus.Aborted -> getString(status.reason?.messageRes ?: R.string.connection_failed_user_stopped)
            is ConnectStatus.NewStatus -> status.statusName ?: status.statusRes?.let { getString(it) }
        }
        if (status is ConnectStatus.Connected) {
            // Each Connected update replaces the current device with a new SKY device, even when
            // the app is already connected.
            App.setCurrentDevice(Device(DeviceType.SKY))
            // The connected box may offer other input types: rebuild the tabs after this update.
            binding.root.post(ActivityRunnable(this))
        }
    }

    override fun refreshTabs() {
        val supported = adapter.getSupportedInputTypes(remoteObject)
        // An unchanged list keeps the existing pager and the page the user is on.
        if (supported == inputTypes) return
        inputTypes = supported
        // Read before the pager gets its pages, which reports page 0 as selected.
        val lastTab = App.prefs.getInt("last_tab_idx", 0)
        // A fresh adapter drops the old pages, so the pages are built again for the new list.
        binding.viewPager.adapter = PagesAdapter()
        binding.tabsContainer.removeAllViews()
        inputTypes.forEachIndexed { idx, inputType ->
            val tab = Button(this)
            // Any type other than REMOTE is labelled as the touch pad, matching the page
            // PagesAdapter creates for it.
            tab.setText(if (inputType == InputType.REMOTE) R.string.tab_remote else R.string.tab_touch_pad)
            // idx is captured for each tab, so each button opens its own page.
            tab.setOnClickListener { binding.viewPager.currentItem = idx }
            binding.tabsContainer.addView(tab)
        }
        // The saved tab is clamped into range, so a saved 3 with two types opens page 1. Passing
        // false skips the scroll animation.
        binding.viewPager.setCurrentItem(lastTab.coerceIn(0, inputTypes.size - 1), false)
    }

    override fun setTabsEnabled(enable: Boolean) {
        // Disables every tab button and pager swiping, so the user can't change page while an ad
        // is shown.
        for (i in 0 until binding.tabsContainer.childCount) {
            binding.tabsContainer.getChildAt(i).isEnabled = enable
        }
        binding.viewPager.isUserInputEnabled = enable
    }

    override fun showFragment(fragment: Fragment) {
        // The fragment is shown over the whole content area and kept on the back stack. A non-zero
        // backStackEntryCount is how isPopInterLegal and onBackPressed tell that a fragment is
        // open.
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun openScreen(screen: OnlineScreen) {
        val idx = inputTypes.indexOf(screen.inputType)
        // A screen whose input type the adapter doesn't support leaves the page unchanged.
        if (idx != -1) binding.viewPager.currentItem = idx
    }

    fun isPopInterLegal(): Boolean {
        // Legal only while the activity isn't finishing and no fragment is on the back stack.
        return !isFinishing && supportFragmentManager.backStackEntryCount == 0
    }

    override fun canShowPopInter(): Boolean {
        return AdService.canShow(PopInterLegalCheck(this))
    }

    override fun showAdFor(adPlacement: String, adType: AdType) {
        // The tabs are re-enabled only in handleResult, which runs when AdService reports the ad's
        // result.
        setTabsEnabled(false)
        AdService.show(adPlacement, adType) { handleResult(it) }
    }

    override fun handleResult(adType: AdType) {
        setTabsEnabled(true)
    }

    override fun onBackPressed() {
        // While connected, back is a key for the box; a shown fragment is closed first.
        if (supportFragmentManager.backStackEntryCount == 0 && adapter.status.value is ConnectStatus.Connected) {
            lifecycleScope.launch { adapter.onBack(this@PelreLixActivity) }
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Iterates over a copy because stopSearch removes from the set.
        searching.toList().forEach { stopSearch(it) }
        super.onDestroy()
    }

    private inner class PagesAdapter : FragmentStateAdapter(this@PelreLixActivity) {
        /**
         * Reads the current list. refreshTabs sets a new adapter whenever the list changes.
         */
        override fun getItemCount(): Int = inputTypes.size

        override fun createFragment(position: Int): Fragment {
            return if (inputTypes[position] == InputType.REMOTE) RemotePageFragment() else TouchPadPageFragment()
        }
    }
}
