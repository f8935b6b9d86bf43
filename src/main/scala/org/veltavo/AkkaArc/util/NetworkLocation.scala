package org.veltavo.AkkaArc.util

import java.net.InetAddress
import java.security.MessageDigest

/**
 * A peer reachable over TCP. Its id comes from ip and port alone, so every JVM computes the same
 * one, in [0, 2^Configuration.id_size).
 */
case class NetworkLocation(ip: String, port: Int, hostname: Option[String] = None) extends INetworkLocation {
  val id: Long = BigInt(1, MessageDigest.getInstance("SHA-1").digest(s"$ip:$port".getBytes("UTF-8")))
    .mod(BigInt(2).pow(Configuration.id_size)).toLong

  def getId(): Long = id
}

object NetworkLocation {
  def getHostname(): String = InetAddress.getLocalHost.getHostName
}
