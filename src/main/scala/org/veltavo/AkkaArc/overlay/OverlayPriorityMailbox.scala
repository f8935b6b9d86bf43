/*
 * Builds an actor mailbox that hands overlay messages out before any other queued message.
 */
package org.veltavo.AkkaArc.overlay

import akka.actor.ActorSystem
import com.typesafe.config.Config
import akka.dispatch.{PriorityGenerator, UnboundedPriorityMailbox}

class OverlayPriorityMailbox(settings: ActorSystem.Settings, config: Config)
  extends UnboundedPriorityMailbox(
  PriorityGenerator {
    // Lower priority numbers leave the queue first, so 0 puts overlay messages ahead of the rest.
    case msg:OverlayMessage => 0
    case otherwise                              => 1
  })
