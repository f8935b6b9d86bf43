/*
 * Builds ChordService typed-actor proxies whose overlay actor also emits notification events. The
 * factory sends local requests to an implementation that starts a ChordActorWithNotification as
 * its child. Remote requests go to one that blocks to resolve an existing node. Each builder comes
 * in an ActorSystem form and an ActorContext form, so the proxy can be top-level or a child of the
 * calling actor.
 */
package org.veltavo.AkkaArc.notification

import akka.actor._
import org.veltavo.AkkaArc.overlay.chord.{ChordServiceImpl, ChordService}
import org.veltavo.AkkaArc.util.{MayFail, NodeRef}
import org.veltavo.AkkaArc.overlay.{OverlayServiceFactory, OverlayService}

object ChordServiceWithNotificationFactory extends OverlayServiceFactory{
  
  def runOverlayService(system : ActorSystem, supervisor : NodeRef) : OverlayService = {
    ChordServiceWithNotification.createLocalChordServiceWithNotification(system, supervisor)
  }
  
  def connectRemoteService(system : ActorSystem, supervisor : MayFail[NodeRef]) : OverlayService = {
    ChordServiceWithNotification.createRemoteChordServiceWithNotification(system, supervisor)
  }
  
}

trait ChordServiceWithNotification extends ChordService

object ChordServiceWithNotification
{
  def createLocalChordServiceWithNotification(system : ActorSystem, supervisor : NodeRef) : ChordServiceWithNotification = {
    // Names the proxy "overlay" plus the supervisor's id, so two local services for the same id
    // under one parent would clash on the actor name.
    TypedActor(system).typedActorOf(TypedProps(classOf[ChordServiceWithNotification], new LocalChordServiceWithNotificationImpl(supervisor)), "overlay" + supervisor.location.getId())
  }
  
  def createRemoteChordServiceWithNotification(system : ActorSystem, supervisor : MayFail[NodeRef]) : ChordServiceWithNotification = {
    // Left unnamed, so Akka assigns a unique name.
    TypedActor(system).typedActorOf(TypedProps(classOf[ChordServiceWithNotification], new RemoteChordServiceWithNotificationImpl(supervisor)))
  }
  
  /**
   * The ActorContext overloads make the proxy a child of the calling actor rather than of the
   * system.
   */
  def createLocalChordServiceWithNotification(system : ActorContext, supervisor : NodeRef) : ChordServiceWithNotification = {
    TypedActor(system).typedActorOf(TypedProps(classOf[ChordServiceWithNotification], new LocalChordServiceWithNotificationImpl(supervisor)), "overlay" + supervisor.location.getId())
  }
  
  def createRemoteChordServiceWithNotification(system : ActorContext, supervisor : MayFail[NodeRef]) : ChordServiceWithNotification = {
    TypedActor(system).typedActorOf(TypedProps(classOf[ChordServiceWithNotification], new RemoteChordServiceWithNotificationImpl(supervisor)))
  }
}

import scala.concurrent.duration._
import scala.concurrent.Await

/**
 * The actor member is abstract so the local and remote variants can obtain the ref in different
 * ways.
 */
abstract class ChordServiceWithNotificationImpl extends ChordServiceImpl with ChordServiceWithNotification{
  def actor : ActorRef
}

class LocalChordServiceWithNotificationImpl(val supervisor : NodeRef) extends ChordServiceWithNotificationImpl{
  /**
   * TypedActor.context here is the typed actor under construction, so the Chord actor becomes its
   * child.
   */
  val _actor = TypedActor.context.actorOf(Props(new ChordActorWithNotification(supervisor)), "overlay_actor")
  def actor = _actor
}

class RemoteChordServiceWithNotificationImpl(s : MayFail[NodeRef]) extends ChordServiceWithNotificationImpl{
  /**
   * Blocks for up to 2 seconds at construction, and Await.result throws if the result is not ready
   * by then.
   */
  val supervisor = Await.result(s.executeInProtectedSpace(n => n), 2 seconds)
  /**
   * Being a def, every access blocks again for up to 2 seconds to resolve the ref.
   */
  def actor = Await.result(s.executeInProtectedSpace(n => n.ref), 2 seconds)
}
