/*
 * Defines the message types that Chord overlay actors exchange, all marked by one trait that
 * extends OverlayMessage. ChordProtocol holds the lookup and ring-upkeep messages, and
 * ChordJoinProtocol holds the join handshake. The file only declares data, so call order and
 * handling are left to whichever actors receive these messages.
 */
package org.veltavo.AkkaArc.overlay.chord

import akka.actor.ActorRef
import org.veltavo.AkkaArc.util.{INetworkLocation, MayFail, NetworkLocation, NodeRef}
import org.veltavo.AkkaArc.overlay.OverlayMessage

/**
 * Since each case class below extends this trait, any of them can be passed wherever an
 * OverlayMessage is accepted.
 */
trait ChordMessage extends OverlayMessage

object ChordProtocol {

  case class FindSuccessor(location: INetworkLocation) extends ChordMessage

  case class GetNodeRef() extends ChordMessage

  case class Notification(item: NodeRef) extends ChordMessage

  case class GetRingSizeRequest(initiator: INetworkLocation, count: Int) extends ChordMessage

  /**
   * Both flags default to false, so a sender that omits them sends a non-starting request that
   * cannot extend the search.
   */
  case class GiveSomeNodeOutside(nodes: List[MayFail[NodeRef]], initiator: NodeRef, starting: Boolean = false, canExtendSearch: Boolean = false) extends ChordMessage

  case class IsAlive(nodeRef: NodeRef) extends ChordMessage

  case class Alive() extends ChordMessage

  case class InitYourSuccessor(successor: Option[NodeRef]) extends ChordMessage

  case class GetPredecessor() extends ChordMessage

}

//Join protocol messages
object ChordJoinProtocol {

  case class CanIJoin(location: INetworkLocation) extends ChordMessage

  case class JoinMe(location: INetworkLocation) extends ChordMessage

  case class JoinConfirmation(location: INetworkLocation, finger: NodeRef) extends ChordMessage

  /**
   * This one takes the concrete NetworkLocation plus an ActorRef, unlike the INetworkLocation used
   * elsewhere.
   */
  case class InitJoin(recipient : ActorRef, location: NetworkLocation) extends ChordMessage

  case class YouCanContactMe() extends ChordMessage

  case class NoNeedToJoin() extends ChordMessage

  case class PositiveResponse() extends ChordMessage

}
