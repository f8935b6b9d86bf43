package org.veltavo.AkkaArc

import akka.actor.{Actor, ActorLogging, Props}
import org.veltavo.AkkaArc.PeerActorProtocol._
import org.veltavo.AkkaArc.notification.{ChordServiceWithNotificationFactory, NotificationActor}
import org.veltavo.AkkaArc.util.{INetworkLocation, MayFail, NodeRef}

/**
 * A peer: its overlay runs at the top level of the actor system, at /user/overlay<id>, supervised
 * by a NotificationActor that dispatches the overlay's events and hands every other message on to
 * this peer.
 */
class PeerActor(location: INetworkLocation) extends Actor with ActorLogging {

  val notificationActor = context.actorOf(Props(new NotificationActor(NodeRef(location, self))), "notification")

  val overlayService = ChordServiceWithNotificationFactory.runOverlayService(context.system, NodeRef(location, notificationActor))

  def receive = {
    case GetOverlayServiceReference() => sender ! overlayService

    case ConnectTo(ref, contactLocation) =>
      log.info(s"$location connects to $contactLocation")
      overlayService.join(ChordServiceWithNotificationFactory.connectRemoteService(context.system, MayFail.protect(NodeRef(contactLocation, ref))))
  }
}
