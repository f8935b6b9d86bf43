package org.veltavo.AkkaArc.util

import com.typesafe.config.{Config, ConfigFactory}

object Configuration {

  /** Bits of an id, and so the size of a finger table: id + 2^v stays far below Long's bound. */
  val id_size = 32

  /**
   * Akka remoting over akka.tcp on the location's ip and port; the Chord actors get the overlay
   * priority mailbox.
   */
  def generateNetworkActorConfiguration(location: NetworkLocation): Config = ConfigFactory.parseString(s"""
    akka.actor.provider = "akka.remote.RemoteActorRefProvider"
    akka.actor.deployment."/*/overlay_actor".mailbox = overlay-priority-mailbox
    overlay-priority-mailbox.mailbox-type = "org.veltavo.AkkaArc.overlay.OverlayPriorityMailbox"
    akka.remote.enabled-transports = ["akka.remote.netty.tcp"]
    akka.remote.netty.tcp.hostname = "${location.ip}"
    akka.remote.netty.tcp.port = ${location.port}
  """)
}
