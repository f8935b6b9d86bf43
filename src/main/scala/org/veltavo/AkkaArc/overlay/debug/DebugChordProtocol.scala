/*
 * Message types for a debug chord actor, all extending the memberless marker trait below; several
 * carry a function applied to a DebugChordActor.
 */
package org.veltavo.AkkaArc.overlay.debug

import akka.actor.ActorRef
import org.veltavo.AkkaArc.util.INetworkLocation

object DebugChordProtocol {

  case class Execute[A](f: (DebugChordActor => A)) extends DebugChordMessage

  case class MapAll[A](f: (DebugChordActor => A)) extends DebugChordMessage

  case class LinearMapAll[A](f: (DebugChordActor => A)) extends DebugChordMessage

  /**
   * Besides the function, carries a list r of results of type A, a network location and an actor
   * reference.
   */
  case class LinearMapAllTerminal[A](f: (DebugChordActor => A), r: List[A], l: INetworkLocation, ref: ActorRef) extends DebugChordMessage

  case class GetRingSize() extends DebugChordMessage

  case class GetRingSize2() extends DebugChordMessage

  case class DisplayRingStructure() extends DebugChordMessage

  case class DebugRingStructure() extends DebugChordMessage

}

/**
 * No members; it only tags the messages above.
 */
trait DebugChordMessage
