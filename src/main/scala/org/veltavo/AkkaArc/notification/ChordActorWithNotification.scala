/*
 * Turns the Chord overlay's lifecycle callbacks into TriggerEvent messages sent to the ref of the
 * node given at construction. Connection, disconnection, neighbour change and neighbour crash each
 * map to one event type. When an expired node turns out to be the current predecessor or
 * successor, it reports the crash at once. It then polls in the background until the finger table
 * holds a different neighbour and reports that change.
 */
package org.veltavo.AkkaArc.notification

import org.veltavo.AkkaArc.overlay.chord.ChordActor
import org.veltavo.AkkaArc.overlay.chord.ChordActor.ec
import org.veltavo.AkkaArc.util.NodeRef
import Events._
import NotificationActorProtocol._
import scala.concurrent._

class ChordActorWithNotification(overlayLocation : NodeRef) extends ChordActor(overlayLocation) {
  
  /**
   * Passes every message to the parent's receive, so all Chord handling stays in ChordActor.
   */
  override def receive = {
    case x => super.receive(x)
  }
  
  override def onConnection() = {
    this.overlayLocation.ref ! TriggerEvent(new ConnectionEvent)
  }
  
  override def onDisconnection() = {
    this.overlayLocation.ref ! TriggerEvent(new DisconnectionEvent)
  }
  
  /**
   * The cause text is only logged and is not part of the emitted event.
   */
  override def onNeighborChanged(oldNeighbor : Option[NodeRef], newNeighbor : NodeRef, message : String = "not specified"){
    log.info(s"ChordActorWithNotification: on neighbour changed, cause: $message")
    this.overlayLocation.ref ! TriggerEvent(new NeighbourChangedEvent(oldNeighbor, newNeighbor))
  }
  
  override def onNeighborCrashed(neighbor : NodeRef) {
	  this.overlayLocation.ref ! TriggerEvent(new NeighbourCrashedEvent(neighbor))
  }
  
  override def expiredNodeDetected(f : NodeRef) : Unit = {
    
    log.warning(s"$overlayLocation expired: $f")
    
    var predecessorCrashed = false;
    var successorCrashed = false;
    var previousPredecessor : Option[NodeRef] = None;
    var previousSuccessor : Option[NodeRef] = None;
    
    // Matches by location rather than by ref, and saves the old neighbour before setExpired runs
    // so the change event can still name it.
    if(fingers.predecessor match {case Some(nodeRef) => nodeRef.location.isEqualTo(f.location) case None => false}){
      predecessorCrashed = true;
      previousPredecessor = fingers.predecessor;
    }
    
    if(fingers.successor match {case Some(nodeRef) => nodeRef.location.isEqualTo(f.location) case None => false}){
      successorCrashed = true;
      previousSuccessor = fingers.successor;
    }
    
    fingers.setExpired(f)
    
    
    // Sends the crash event first. A Future on ChordActor.ec then checks every 200 ms until the
    // predecessor's location differs from the expired one. onNeighborChanged then runs on that
    // Future's thread, not inside the actor's message handling.
    if(predecessorCrashed){
      previousPredecessor match{
        case Some(p) => onNeighborCrashed(p)
        case None => {}
      }
      
      // wait until the fingers table has replaced the expired predecessor
      Future{ while(fingers.predecessor.get.location.isEqualTo(f.location)){ Thread.sleep(200) }; fingers.predecessor.get}.map(onNeighborChanged(previousPredecessor, _))
    }
    
    // Same sequence as for the predecessor. If the expired node was both neighbours, two crash
    // events and two pollers result.
    if(successorCrashed){
      previousSuccessor match{
        case Some(p) => onNeighborCrashed(p)
        case None => {}
      }
      
      // wait until the fingers table has replaced the expired successor
      Future{ while(fingers.successor.get.location.isEqualTo(f.location)){ Thread.sleep(200) }; fingers.successor.get}.map(onNeighborChanged(previousSuccessor, _))
    }
    
  }
  
}
