/*
 * Both getters rescan the interfaces on their own through the private search. The search takes
 * interfaces in the order the platform lists them and stops at the first IPv4 address on one that
 * is up and not loopback.
 */
package tv.melnolia.android.box

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Reads the device's address from its network interfaces: the first interface that is up and not
 * loopback and has an IPv4 address.
 */
class NetworkHelper {
    /**
     * The IPv4 address, or an empty string when no interface has one.
     */
    fun getIpAddress(): String {
        return findInterfaceAddress()?.second?.hostAddress ?: ""
    }

    /**
     * That interface's hardware address as colon-separated hex pairs, or null when it has none.
     */
    fun getMacAddress(): String? {
        val mac = findInterfaceAddress()?.first?.hardwareAddress ?: return null
        if (mac.isEmpty()) {
            return null
        }
        // Each byte formats as two uppercase hex digits, negative bytes as their unsigned value,
        // so the bytes 2, 0 and -1 give 02:00:FF.
        return mac.joinToString(":") { String.format("%02X", it) }
    }

    private fun findInterfaceAddress(): Pair<NetworkInterface, Inet4Address>? {
        // The platform returns null when it finds no interface.
        val networkInterfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        for (networkInterface in networkInterfaces) {
            if (!networkInterface.isUp || networkInterface.isLoopback) {
                continue
            }
            for (address in networkInterface.inetAddresses) {
                if (address is Inet4Address) {
                    return Pair(networkInterface, address)
                }
            }
        }
        return null
    }
}
