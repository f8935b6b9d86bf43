/*
 * Launches 51 separate actor systems on localhost, each on its own port and hosting one peer;
 * every peer after the first is told to connect to the peer on the base port.
 */
package org.veltavo.AkkaArc.example

import akka.actor.{Props, ActorSystem}
import akka.util.Timeout
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext
import java.util.concurrent.Executors
import org.veltavo.AkkaArc.PeerActor
import org.veltavo.AkkaArc.util.{Configuration, NetworkLocation}
import org.veltavo.AkkaArc.PeerActorProtocol.ConnectTo

object NetworkMain extends App {
  override def main(args: Array[String]) {
    implicit val timeout = Timeout(1.seconds)
    implicit val ec = ExecutionContext.fromExecutorService(Executors.newCachedThreadPool)
    val ip = "127.0.0.1"
    val port = 3000
    // The range is inclusive, so ports run from 3000 to 3050; for example, i = 7 gives port 3007.
    for (i <- 0.to(50)) {
      val portAsInt = port + i
      val location = NetworkLocation(ip, portAsInt)
      val system = ActorSystem(s"DvmsSystem", Configuration.generateNetworkActorConfiguration(location))
      val peer = system.actorOf(Props(new PeerActor(location)), s"node")
      // The peer at i = 0 is the bootstrap and contacts nobody; each other peer sends ConnectTo
      // with a reference resolved from port 3000 and that location's id.
      if (i > 0) {

        //Meet the contact. Which is the bootstrap node
        val remoteIp = "127.0.0.1"
        val remotePort = port
        val remoteLocation = NetworkLocation(remoteIp, remotePort)

        val contact = system.actorFor(s"akka.tcp://DvmsSystem@$remoteIp:$remotePort/user/overlay${remoteLocation.getId()}/overlay_actor")
        peer ! ConnectTo(contact, remoteLocation)
      }
    }
  }
}
