/*
 * Starts one in-process peer, fetches its Chord overlay service, then spawns 100 more peers whose
 * services each join the first one, and keeps printing the ring size the first peer reports.
 */
package org.veltavo.AkkaArc.example

import akka.actor.{Props, ActorSystem}
import org.veltavo.AkkaArc.{ PeerActor}
import org.veltavo.AkkaArc.PeerActorProtocol._
import akka.pattern.ask
import org.veltavo.AkkaArc.util.FakeNetworkLocation
import org.veltavo.AkkaArc.overlay.chord.{ChordService, ChordActor}
import ChordActor._

object LocalExample extends App {
  val system = ActorSystem("MySystem")

  val firstPeerActor = system.actorOf(Props(new PeerActor(FakeNetworkLocation(0))), s"node0")

  (firstPeerActor ? GetOverlayServiceReference()).mapTo[ChordService].map {
    firstPeerOverlayService =>

        // LET'S ADD MANY OTHER PEERS :-)
        1.to(100).foreach {
          i =>
            val peer = system.actorOf(Props(new PeerActor(FakeNetworkLocation(i))), s"node$i")
            (peer ? GetOverlayServiceReference()).mapTo[ChordService].map {
              peerOverlayService =>
                peerOverlayService.join(firstPeerOverlayService)
            }
        }
        // This loop never exits and holds the thread running this callback, asking for the ring
        // size once a second.
        while(true) {

          firstPeerOverlayService.ringSize().map {
            count =>
              println(s"size: $count")
          }

          Thread.sleep(1000)
        }
  }
}
