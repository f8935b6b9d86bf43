package org.veltavo.AkkaArc.notification

import akka.actor.Actor
import NotificationActorProtocol._
import scala.collection.mutable
import org.veltavo.AkkaArc.util.NodeRef

trait NotificationActorMessage

object NotificationActorProtocol {
  /* Message to send an event to the NotificationActor */
  case class TriggerEvent(event: Event) extends NotificationActorMessage
  /* Message to register a function to a specific event */
  case class Register[T <: Event](f: T => Unit)(implicit m: Manifest[T]) extends NotificationActorMessage {
    /* Simple name of the event class the function is registered for */
    def getClassName = m.runtimeClass.getSimpleName
  }
  /* Message to deregister a function */
  case class Deregister[T <: Event](f: T => Unit)(implicit m: Manifest[T]) extends NotificationActorMessage {
    /* Simple name of the event class the function was registered for */
    def getClassName = m.runtimeClass.getSimpleName
  }
}

class NotificationActor(modelActor: NodeRef) extends Actor {
  /**
   * One handler per event simple class name; registering again replaces it, and classes sharing a
   * simple name share a slot.
   */
  var mapOfRegistration = new mutable.HashMap[String, (Event) => Unit]

  override def receive = {
    case TriggerEvent(event: Event) => {
      // Only the exact runtime class matches, so subclasses of a registered type are skipped and
      // unhandled events dropped.
      val key = event.getClass.getSimpleName
      if (this.mapOfRegistration.isDefinedAt(key))
        this.mapOfRegistration(key)(event)
    }

    case reg @ Register(f: ((Event) => Unit)) => {
      this.mapOfRegistration.put(reg.getClassName, f)
    }

    // Removes the stored handler for that class, whatever function is given.
    case dereg: Deregister[Event] => {
      this.mapOfRegistration.remove(dereg.getClassName)
    }

    // forward keeps the original sender for modelActor's replies.
    case other => {
      // forward all other messages to the modelActor
      modelActor.ref forward other
    }
  }
}
