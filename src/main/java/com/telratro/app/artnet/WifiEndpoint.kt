/*
 * Groups an Android network with its local address, send destination, poll targets and optional
 * subnet warning.
 */
package com.telratro.app.artnet

import android.net.Network
import java.net.InetAddress

data class WifiEndpoint(
    val network: Network,
    val localIp: String,
    val destination: InetAddress,
    val pollTargets: List<InetAddress>,
    val subnetWarning: String?,
)
