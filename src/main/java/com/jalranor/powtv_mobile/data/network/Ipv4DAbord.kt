package com.jalranor.powtv_mobile.data.network

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Réordonne les adresses renvoyées par un [Dns] de manière à ce que les entrées IPv4
 * passent devant les IPv6, sans rien supprimer.
 */
class Ipv4DAbord(
    private val base: Dns = Dns.SYSTEM,
) : Dns {

    /**
     * Exceptions from base propagate unchanged, and an empty result stays empty because ordering
     * only reorders.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        ordonner(base.lookup(hostname))

    companion object {
        /** Trie stable : `false` (IPv4) avant `true` (IPv6). */
        fun ordonner(adresses: List<InetAddress>): List<InetAddress> =
            adresses.sortedBy { it !is Inet4Address }
    }
}
