package org.veltavo.AkkaArc

import akka.actor.ActorRef
import org.veltavo.AkkaArc.util.INetworkLocation

object PeerActorProtocol {

  /** Answered with the peer's overlay service. */
  case class GetOverlayServiceReference()

  /** Joins the ring of the contact whose Chord actor is ref. */
  case class ConnectTo(ref: ActorRef, location: INetworkLocation)
}
