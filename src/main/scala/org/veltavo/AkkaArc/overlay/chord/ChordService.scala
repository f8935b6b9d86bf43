/*
 * Exposes a Chord ring node as an Akka typed actor whose proxy methods either ask an underlying
 * actor and cast the reply with mapTo, or send it one-way messages. The factory object builds a
 * local service, which spawns its own child actor, or a remote one, which obtains its supervisor
 * and actor reference from a MayFail wrapper by blocking. Both variants share the request logic in
 * the abstract base, which reaches the actor only through the abstract actor accessor. A reply of
 * the wrong type fails the returned future with a ClassCastException.
 */
package org.veltavo.AkkaArc.overlay.chord
import akka.actor.{ActorContext, Props, ActorRef, ActorSystem}
import akka.actor.{TypedActor, TypedProps}
import akka.pattern.ask
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import org.veltavo.AkkaArc.util.{MayFail, NodeRef,INetworkLocation}
import org.veltavo.AkkaArc.overlay.OverlayServiceFactory
import org.veltavo.AkkaArc.overlay.OverlayService
import org.veltavo.AkkaArc.overlay.OverlayMessage
import org.veltavo.AkkaArc.overlay.OverlayProtocol
import org.veltavo.AkkaArc.overlay.debug.DebugChordProtocol

object ChordServiceFactory extends OverlayServiceFactory {
  def runOverlayService(system: ActorSystem,supervisor:NodeRef) : OverlayService = ChordService.createLocalChordService(system,supervisor)
  def connectRemoteService(system:ActorSystem, supervisor:MayFail[NodeRef]): OverlayService = ChordService.createRemoteChordService(system, supervisor)
}

trait ChordService extends OverlayService {

  def findSuccessor(location:INetworkLocation) : Future[Option[NodeRef]]

  def getNodeRef() : Future[NodeRef]

  def run() : Unit

  def join(otherChordService: OverlayService) : Unit

  def ringSize() : Future[Int]

  def forward(message: OverlayMessage) : Unit

  def getNeighbourHood(): Future[List[NodeRef]]

}

object ChordService {
  def createLocalChordService(system:ActorSystem,supervisor:NodeRef) : ChordService = {
    // The typed actor is named "overlay" plus the supervisor's id, so a second local service for
    // the same id under the same parent is rejected as a duplicate actor name.
    return TypedActor(system).typedActorOf(TypedProps(classOf[ChordService],
                                                      new LocalChordServiceImpl(supervisor)),"overlay"+supervisor.location.getId())
  }

  def createRemoteChordService(system:ActorSystem, supervisor: MayFail[NodeRef]) : ChordService = {
    // No name is given, so Akka generates a unique one and any number of remote proxies can
    // coexist.
    return TypedActor(system).typedActorOf(TypedProps(classOf[ChordService],
      new RemoteChordServiceImpl(supervisor)))
  }

  /**
   * Same as the ActorSystem overloads, but the typed actor becomes a child of the given context.
   */
  def createLocalChordService(system:ActorContext,supervisor:NodeRef) : ChordService = {
    return TypedActor(system).typedActorOf(TypedProps(classOf[ChordService],
      new LocalChordServiceImpl(supervisor)),"overlay"+supervisor.location.getId())
  }

  def createRemoteChordService(system:ActorContext, supervisor: MayFail[NodeRef]) : ChordService = {
    return TypedActor(system).typedActorOf(TypedProps(classOf[ChordService],
      new RemoteChordServiceImpl(supervisor)))
  }
}

abstract class ChordServiceImpl extends ChordService {
  import ChordActor.{timeout, ec}

  val supervisor : NodeRef
  def actor : ActorRef

  /**
   * Timeout and execution context come from ChordActor; if the actor does not answer in time, the
   * future fails with an AskTimeoutException.
   */
  def findSuccessor(location:INetworkLocation) : Future[Option[NodeRef]] = {

    (actor ? ChordProtocol.FindSuccessor(location)).mapTo[Option[NodeRef]]
  }

  def setSuccessor(successor:NodeRef) = {}

  /**
   * The result pairs the supervisor's location with this service's actor, not with the
   * supervisor's own ref.
   */
  def getNodeRef() : Future[NodeRef] = {
    Future{NodeRef(supervisor.location,actor)}
  }

  def join(otherChordService: OverlayService) : Unit = {
    println("joined by " + otherChordService.getNodeRef)
     // The message is sent only after the other service's reference arrives; if that future fails,
     // nothing is sent.
     otherChordService.getNodeRef().map{
       case (reference) =>{
         println("sending reference to " + reference.ref)
         actor ! OverlayProtocol.InitCommunicationWithHim(reference.ref,reference.location)
       }
     }
  }

  def forward(message: OverlayMessage) : Unit = {
    // Passing the typed actor's context makes the overlay actor see the sender of the current call
    // rather than this service.
    actor.forward(message)(TypedActor.context)
  }

  /**
   * Every neighbour query puts the supervisor first in the node list, e.g. nodes [a, b] become
   * [supervisor, a, b]; the local variants send false as the last flag, the others true.
   */
  override def locallyGiveSomeNeighbour(): Future[Option[MayFail[NodeRef]]] = {
    (actor ? ChordProtocol.GiveSomeNodeOutside(MayFail.protect(supervisor) :: Nil,supervisor,true,false)).mapTo[Option[MayFail[NodeRef]]]
  }

  override def locallyGiveSomeNeighbourOutside(nodes: List[MayFail[NodeRef]]): Future[Option[MayFail[NodeRef]]] = {
    (actor ? ChordProtocol.GiveSomeNodeOutside(MayFail.protect(supervisor) :: nodes,supervisor,true,false)).mapTo[Option[MayFail[NodeRef]]]
  }

  def giveSomeNeighbour(): Future[Option[MayFail[NodeRef]]] = {
    (actor ? ChordProtocol.GiveSomeNodeOutside(MayFail.protect(supervisor) :: Nil,supervisor,true,true)).mapTo[Option[MayFail[NodeRef]]]
  }

  def giveSomeNeighbourOutside(nodes: List[MayFail[NodeRef]]): Future[Option[MayFail[NodeRef]]] = {
    (actor ? ChordProtocol.GiveSomeNodeOutside(MayFail.protect(supervisor) :: nodes,supervisor,true,true)).mapTo[Option[MayFail[NodeRef]]]
  }

  def ringSize() : Future[Int] = {
    (actor ? new DebugChordProtocol.GetRingSize).mapTo[Int]
  }

  /**
   * Nothing to start here; the local actor already exists once the service is constructed.
   */
  def run() : Unit = {
  }

  def getNeighbourHood(): Future[List[NodeRef]] = {
    (actor ? new OverlayProtocol.GetNeighbourHood).mapTo[List[NodeRef]]
  }
}

class LocalChordServiceImpl(val supervisor:NodeRef) extends ChordServiceImpl {
  def actor: ActorRef = _actor

  /**
   * TypedActor.context is available here because TypedProps runs this constructor inside the typed
   * actor, which becomes the parent.
   */
  val _actor = TypedActor.context.actorOf(Props(new ChordActor(supervisor)),"overlay_actor")
}

class RemoteChordServiceImpl(s: MayFail[NodeRef]) extends ChordServiceImpl {
  // Blocks until the remote node answers, for two seconds at most
  val supervisor : NodeRef = Await.result(s.executeInProtectedSpace(identity),2.seconds)

  /**
   * Each call blocks again for up to two seconds and throws a TimeoutException if the reference is
   * not resolved by then.
   */
  def actor: ActorRef = Await.result(s.executeInProtectedSpace(_.ref),2.seconds)

}
