package org.veltavo.AkkaArc.util

import akka.actor.{ActorContext, ActorRef}

/**
 * A node of the overlay: its location, the actor that answers for it, and when it was seen (-1 when
 * unknown).
 */
case class NodeRef(location: INetworkLocation, ref: ActorRef, time: Long = -1L) {

  /** Sends msg to ref keeping the original sender, from inside an actor. */
  def forward(msg: Any)(implicit context: ActorContext): Unit = ref.forward(msg)
}
