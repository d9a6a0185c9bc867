package com.evlara

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Keeps live drawing going while the app is in the background: a foreground notification, the
 * frame server open to phones on Wi-Fi, and the `.local` name announced by mDNS.
 */
class LiveService : Service() {

    private val app get() = application as GlyphApp
    private val main = Handler(Looper.getMainLooper())
    private var holding = false
    private var mdns: Mdns? = null
    private var lock: WifiManager.MulticastLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_live), NotificationManager.IMPORTANCE_LOW),
        )
        startForeground(
            NOTIFICATION,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_glyph)
                .setContentTitle(getString(R.string.live_title))
                .setContentText(getString(R.string.live_text))
                .setOngoing(true)
                .build(),
        )
        // A repeated start holds nothing twice.
        if (!holding) {
            holding = true
            app.hold(wifi = true)
            announce()
        }
        return START_STICKY
    }

    /** Announces the host name on the Wi-Fi interface, when there is one. */
    private fun announce() {
        val (nic, ip) = wifi() ?: return
        lock = getSystemService(WifiManager::class.java).createMulticastLock("glyph").apply { acquire() }
        mdns = Mdns(ip, nic) { name ->
            host = name
            main.post { onHost?.invoke() }
        }.also { it.start() }
    }

    override fun onDestroy() {
        mdns?.stop()
        mdns = null
        host = null
        lock?.release()
        lock = null
        if (holding) app.release(wifi = true)
        holding = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "live"
        private const val NOTIFICATION = 1

        /** The `.local` name that mDNS claimed, or null. */
        @Volatile var host: String? = null

        /** Runs on the main thread once a name is claimed. */
        var onHost: (() -> Unit)? = null

        /** The Wi-Fi interface's IPv4 address with the server's port, or "" without one. */
        fun address(): String = wifi()?.let { "${it.second.hostAddress}:8080" } ?: ""

        /** Android names its Wi-Fi interface wlan0; no other interface is ever chosen. */
        private fun wifi(): Pair<NetworkInterface, Inet4Address>? {
            val nic = runCatching { NetworkInterface.getByName("wlan0") }.getOrNull()?.takeIf { it.isUp } ?: return null
            val ip = nic.inetAddresses.toList().filterIsInstance<Inet4Address>().firstOrNull() ?: return null
            return nic to ip
        }
    }
}
