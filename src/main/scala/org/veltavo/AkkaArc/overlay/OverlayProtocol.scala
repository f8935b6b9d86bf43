/*
 * Declares the overlay request messages and the marker trait that the priority mailbox serves
 * first.
 */
package org.veltavo.AkkaArc.overlay

import akka.actor.ActorRef
import org.veltavo.AkkaArc.util.INetworkLocation

object OverlayProtocol {

  /**
   * This does not extend OverlayMessage, so it queues at normal priority.
   */
  case class GetNeighbourHood()
  case class InitCommunicationWithHim(ref:ActorRef,location:INetworkLocation) extends OverlayMessage

}

trait OverlayMessage
