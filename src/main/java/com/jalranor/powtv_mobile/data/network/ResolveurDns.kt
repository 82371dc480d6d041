package com.jalranor.powtv_mobile.data.network

import android.util.Log
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Résolveur DNS passant par un DNS-over-HTTPS dont le fournisseur est choisi dans les
 * réglages (Cloudflare / Google / Quad9, ou DNS système). L'IPv4 est toujours remise en
 * tête ([Ipv4DAbord]).
 */
@Singleton
class ResolveurDns @Inject constructor(
    settingsRepository: SettingsRepository,
) : Dns {

    /** Client OkHttp nu servant à joindre le point DoH (évite toute récursion de résolution). */
    private val amorcage by lazy {
        OkHttpClient.Builder()
            .dns(Ipv4DAbord(Dns.SYSTEM))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Une instance [DnsOverHttps] par fournisseur, créée à la demande. */
    private val resolveurs = ConcurrentHashMap<String, Dns>()

    @Volatile
    private var choisi: String = SYSTEME

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Until the first value arrives, lookups use the system resolver, the initial value of
            // choisi.
            settingsRepository.dnsFournisseur.collect { choisi = it }
        }
    }

    override fun lookup(hostname: String): List<InetAddress> = Ipv4DAbord.ordonner(lookupBrut(hostname))

    private fun lookupBrut(hostname: String): List<InetAddress> {
        // Read the volatile once so the whole lookup uses one provider even if the setting changes
        // mid-call.
        val nom = choisi
        if (nom == SYSTEME) return Dns.SYSTEM.lookup(hostname)
        // Each provider is built once and cached under its name, and an unknown name caches
        // Dns.SYSTEM.
        val dns = resolveurs.getOrPut(nom) { construire(nom) }
        return try {
            dns.lookup(hostname)
        } catch (e: Exception) {
            // DoH injoignable : on ne casse pas, repli DNS système.
            Log.w(TAG, "DoH ($nom) a échoué sur $hostname — repli sur le DNS système")
            // If this also fails, its exception reaches the caller.
            Dns.SYSTEM.lookup(hostname)
        }
    }

    private fun construire(nom: String): Dns {
        val url = when (nom) {
            "Cloudflare" -> "https://cloudflare-dns.com/dns-query"
            "Google" -> "https://dns.google/dns-query"
            "Quad9" -> "https://dns.quad9.net/dns-query"
            else -> return Dns.SYSTEM
        }
        // Fixed bootstrap IPs let the DoH host be reached without resolving its own name.
        val ips = when (nom) {
            "Cloudflare" -> listOf("1.1.1.1", "1.0.0.1")
            "Google" -> listOf("8.8.8.8", "8.8.4.4")
            "Quad9" -> listOf("9.9.9.9", "149.112.112.112")
            else -> emptyList()
        }
        return try {
            DnsOverHttps.Builder()
                .client(amorcage)
                .url(url.toHttpUrl())
                .bootstrapDnsHosts(ips.map { InetAddress.getByName(it) })
                .build()
        } catch (e: Exception) {
            // The fallback is cached by getOrPut like a real resolver, so building is not retried
            // for this provider.
            Log.e(TAG, "Construction du résolveur $nom impossible — DNS système", e)
            Dns.SYSTEM
        }
    }

    private companion object {
        const val TAG = "ResolveurDns"
        const val SYSTEME = "System"
    }
}
