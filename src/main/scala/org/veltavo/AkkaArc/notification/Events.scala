/*
 * Defines the event types, all of which extend Event, plus an implicit conversion that turns a
 * bare String into a named CustomEvent.
 */
package org.veltavo.AkkaArc.notification

import scala.language.implicitConversions

import org.veltavo.AkkaArc.util.NodeRef

trait Event

object Events {
  /**
   * Any String used where an Event is expected becomes CustomEvent(s).
   */
  implicit def stringToEvent(s:String): Event = CustomEvent(s)

  case class ConnectionEvent() extends Event
  case class DisconnectionEvent() extends Event

  /**
   * The previous neighbour is an Option, so it may be absent.
   */
  case class NeighbourChangedEvent(oldNeighbour:Option[NodeRef], newNeighbour:NodeRef) extends Event
  case class NeighbourCrashedEvent(crashedNeighbour:NodeRef) extends Event

  case class CustomEvent(name: String) extends Event
}
