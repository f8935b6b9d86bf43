package org.veltavo.AkkaArc.util

/**
 * A location that is only an id, for peers that share one actor system and for ring positions.
 */
case class FakeNetworkLocation(id: Long) extends INetworkLocation {
  def getId(): Long = id
}
