/*
 * Keeps one node's place in a Chord-style ring. A FingersTable holds the node's predecessor,
 * successor and fingers. Receive answers successor lookups, join handshakes, notifications,
 * liveness probes and ring-size walks, and passes any other message on to the supervisor.
 * Construction seeds the table with this node as its own predecessor and successor, then starts a
 * loop on ChordActor's cached thread pool. Every 500 ms, under the table's lock, that loop checks
 * the predecessor, fixes one finger, stabilizes and probes the fingers. Remote calls use ask with
 * the two-second implicit timeout, and their callbacks update the table later from pool threads.
 */
package org.veltavo.AkkaArc.overlay.chord

import java.util.concurrent.Executors

import akka.actor.{Actor, ActorLogging}
import akka.pattern.ask
import akka.util.Timeout
import org.veltavo.AkkaArc.overlay.OverlayProtocol.{InitCommunicationWithHim, GetNeighbourHood}
import org.veltavo.AkkaArc.overlay.chord.ChordJoinProtocol.{CanIJoin, JoinConfirmation, JoinMe}
import org.veltavo.AkkaArc.overlay.chord.ChordProtocol._
import org.veltavo.AkkaArc.overlay.debug.DebugChordProtocol.GetRingSize
import org.veltavo.AkkaArc.util.{FakeNetworkLocation, INetworkLocation, MayFail, NodeRef}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutorService, Future}

/**
 * The supervisor supplies this node's location and receives every message the ring logic does not
 * handle.
 */
class ChordActor( supervisor: NodeRef) extends Actor with ActorLogging {
  import ChordActor._

  // -- Chord variables
  var fingers: FingersTable = FingersTable( supervisor.location)
  /**
   * Set when this node starts a join through InitCommunicationWithHim; while it is true a JoinMe
   * is accepted, otherwise JoinMe is answered with "NoNeedToJoin".
   */
  var joining: Boolean = false
  /**
   * Index of the finger that fixFingers refreshes next; it advances one step per maintenance round
   * and wraps modulo the table size.
   */
  var nextFingerToFixIndex: Int = 0

  // Runs during construction, before the maintenance loop starts, so selfNodeRef, which the loop's
  // probes call .get on, is already set.
  create()

  /**
   * Written by postStop on the actor's thread and read by the loop on a pool thread, hence
   * volatile.
   */
  @volatile var killed: Boolean = false

  /**
   * Maintenance loop on ChordActor.ec rather than the actor's dispatcher, so each round holds
   * the fingers' lock while it touches them alongside receive; it exits at the first check after
   * postStop sets killed.
   */
  val future = Future{
    while(!killed){
      fingers.synchronized {
        checkPredecessor()
        fixFingers()
        stabilize()
        checkingDeadlock()
        checkingFingers()
        checkingLastFinger()
      }
      // The sleep sits outside the synchronized block, so the lock is released between rounds.
      Thread.sleep(500)
    }
  }

  // -- Abstract configuration
  def onConnection(): Unit = println(supervisor + " is connected")

  def onDisconnection(): Unit = {}

  /**
   * Called for NeighborChanged messages; here it only logs.
   */
  def onNeighborChanged(oldNeighbor: Option[NodeRef], newNeighbor: NodeRef, cause: String): Unit =
    log.info(s"$supervisor: neighbour changed <$oldNeighbor> --> <$newNeighbor> cause: " + cause)

  def onNeighborCrashed(neighbor: NodeRef): Unit = log.info(s"$supervisor: neighbour crashed <$neighbor>")

  def receive = {

    // Every branch replies with an Option[NodeRef], matching the mapTo in findSuccessor; the reply
    // is this node only when both the closest preceding finger and the successor are this node.
    case msg @ FindSuccessor(location) => {
      if(fingers.successor != None && location.betweenIE( supervisor.location, fingers.successor.get.location)) {
        sender ! fingers.successor

      } else {
        fingers.getClosestPrecedingNode( location) match{
          // forward keeps the original asker as sender, so the node that finally answers replies
          // straight to it.
          case Some(closest) if closest.location.isDifferentFrom( supervisor.location) => closest.ref forward msg
          case _ =>     { fingers.successor match {
            case Some(successor) if successor.location.isDifferentFrom( supervisor.location)=> successor.ref forward msg
            case _ => sender ! fingers.selfNodeRef
          }
          }
        }

      }
    }

    case "DEBUG" => println(fingers)

    case InitCommunicationWithHim(ref,location) =>
      joining = true
      ref ! CanIJoin( supervisor.location)

    // Keeps the closest preceding finger only if it is another node and strictly closer by
    // absolute id difference; e.g. joiner 40, self 30, finger 38 gives 2 against 10, so the
    // request goes to 38, while a finger at 20 (20 against 10) leaves this node to accept.
    case msg @ CanIJoin(location) => {

      var closest = getClosestPrecedingNode(location).getOrElse(fingers.selfNodeRef.get)

      val distanceToClosest = math.abs(closest.location.getId() - location.getId())
      val distanceToMe = math.abs(location.getId()- supervisor.location.getId())

      if( closest.location.isEqualTo( supervisor.location) || distanceToMe < distanceToClosest ) {
        closest =  fingers.selfNodeRef.get
      }

      if(closest.location.isEqualTo( supervisor.location)) {
        // Blocks the actor for up to one second; sender is still the joiner because each hop
        // forwarded the request, and a timeout throws out of receive.
        val result = Await.result(sender ? JoinMe( supervisor.location), 1 second)
        result match {
          case JoinConfirmation( l, f) => {
            log.info(s"[${ supervisor.location}] " + l + " (" + f + ")" + " is joining me")

            // He is accepted in the ring

            joining = false
            fingers.successor match {
              // The newcomer receives this node's old successor (or this node when there is none)
              // before this node takes the newcomer as successor, placing it right after this
              // node.
              case Some(successor) => f.ref ! InitYourSuccessor(Some(successor))
              case None => f.ref ! InitYourSuccessor( fingers.selfNodeRef)
            }



            fingers.setSuccessor(f)

            notifyNext()
          }
          case "NoNeedToJoin" =>
        }
      } else {
        closest forward msg
      }
    }

    case GiveSomeNodeOutside(filterNodes, initiator, starting, canExtendSearch) =>
      // True when some entry in filterNodes has this node's location, meaning the search already
      // passed here; each entry is checked through MayFail with up to two seconds' wait.
      val isInFilter = !filterNodes.forall( (n: MayFail[NodeRef]) => Await.result(n.executeInProtectedSpace( (node: NodeRef) => node.location.isDifferentFrom(this.fingers.selfNodeRef.get.location)  ), 2 seconds))
      // A search back at its initiator after the first hop is answered with None, and ends there.
      if (initiator.location.isEqualTo( supervisor.location) && !starting) {
        sender ! None
      } else if(isInFilter){
        fingers.successor match {
          case Some(successor) =>
            if (canExtendSearch) {
              // Adds this node to the filter and passes the search to the successor marked as not
              // starting; the answer goes straight to the original asker.
              successor.ref forward GiveSomeNodeOutside(MayFail.protect(this.fingers.selfNodeRef.get) :: filterNodes, initiator, false, canExtendSearch)
            } else
            {
              sender ! None
            }
          case None => {
            sender ! None
          }
        }
      }else{
        // The first node not yet in the filter answers with its supervisor.
        sender ! Some(MayFail.protect(supervisor))
      }
    // todo: remove uncertainty : ok

    case InitYourSuccessor(finger) => finger match{
      // Sent by the node that accepted this one's join; None leaves the successor as it is.
      case Some(f)  => fingers.setSuccessor(f)
      case None  =>
    }

    case JoinMe(location) => {
      if (joining) {
        // The confirmation goes to the temporary asker behind the accepting node's JoinMe ask,
        // completing the Await in its CanIJoin case.
        sender ? JoinConfirmation( supervisor.location, fingers.selfNodeRef.get)
        joining = false
        onConnection()
      }
      else {
        sender ! "NoNeedToJoin"
      }
    }

    // The three checks are independent, so more than one can set the predecessor. E.g. with
    // predecessor 50, self 10 and item 5, the wrap check applies (50 > 10 and 5 < 10) and 5
    // becomes the predecessor. The "ok" reply completes notifyNext's ask.
    case Notification(item) => {

      fingers.predecessor match{
        
        case Some(predecessor) => {
          if(predecessor.location.isEqualTo( supervisor.location)) {
            fingers.setPredecessor(item)
          }

          if (predecessor.location.isSuperiorThan( supervisor.location) && item.location.isInferiorThan( supervisor.location)) {
            fingers.setPredecessor(item)
          }

          if (item.location.betweenIE(predecessor.location,  supervisor.location)) {
            fingers.setPredecessor(item)
          }
        }
        case None => {
          fingers.setPredecessor(item)
        }

      }

      sender ! "ok"
    }

    case IsAlive(nodeRef) => {
      // The reply comes first so the prober's one-second Await succeeds. E.g. with self 100, last
      // finger 40 and prober 20, 40 lies below self and above 20, so 20 takes the last slot.
      sender ! Alive()

      // todo: remove uncertainty : ok
      fingers.table(fingers.table.size - 1) match { // update of last finger
        case Some(lastFinger) => {
          if(lastFinger.location.isInferiorThan( supervisor.location) &&
            lastFinger.location.isSuperiorThan(nodeRef.location)){
            fingers.insertAtIndex(fingers.table.size - 1, nodeRef )
          }
        }
        case None =>
      }

    }

    case NeighborChanged(oldNeighbor, newOne, cause) => {
      onNeighborChanged(oldNeighbor, newOne, cause)
    }

    // Walks the successors with count 1 and adds one per hop until the request is back here. In a
    // ring of three, A sends 1 to B, B sends 2 to C, and C sends 3 to A, which replies 3 to the
    // forwarded asker; a lone node asks itself and gets 1.
    case GetRingSize() => {
      fingers.successor match {
        case Some(successor) => {
          successor.ref forward GetRingSizeRequest( supervisor.location, 1)
        }
        case None => {
          sender ! 1
        }
      }
    }

    case GetNeighbourHood() => {
      sender ! localNeighbors
    }

    case GetRingSizeRequest(location, count) => {
      if(location.isEqualTo( supervisor.location)) {
        sender ! count
      } else {
        fingers.successor match {
          case Some(successor) => {
            successor.ref forward GetRingSizeRequest(location, count + 1)
          }
          case None => {
            sender ! count
          }
        }
      }
    }

    case GetPredecessor() => {
      // Queried by stabilize on other nodes.
      sender ! fingers.predecessor
    }

    case any: Any => {
      log.info("Chord has received an unknown message: " + any + ", forwarding it to the upper-level")
      // forward keeps the original sender, so the supervisor can reply to it directly.
      supervisor.ref forward any
    }
  }

  /**
   * Holds zero to two entries, predecessor first; right after create both are this node.
   */
  def localNeighbors: List[NodeRef] = ( fingers.predecessor.toList ::: fingers.successor.toList)

  def getClosestPrecedingNode(location: INetworkLocation): Option[NodeRef] = fingers.getClosestPrecedingNode(location)

  /**
   * A lone node forms a ring of one, being both its own predecessor and successor.
   */
  def create(): Unit = {
    fingers.selfNodeRef = Some(new NodeRef(supervisor.location, self, System.currentTimeMillis()))
    fingers.setPredecessor(new NodeRef( supervisor.location, self, -1L))
    fingers.setSuccessor(new NodeRef( supervisor.location, self, -1L))
  }

  /**
   * Routes like the FindSuccessor case, but as a Future. Unlike receive, it asks the closest
   * preceding finger even when that finger is this node.
   */
  def findSuccessor(location: INetworkLocation): Future[Option[NodeRef]] = {
    if(fingers.successor != None && location.betweenIE(supervisor.location , fingers.successor.get.location)) {
      Future {fingers.successor}
    } else {
      fingers.getClosestPrecedingNode( location) match {
        case Some(successor) => (successor.ref ? FindSuccessor(location)).mapTo[Option[NodeRef]]
        case None => Future {None}
      }
    }
  }

  def fixFingers(): Unit = {
    // Target id is self + 2^index; e.g. self 100 and index 3 gives 108. The result is stored
    // through updateTable when it arrives, after the index below has already advanced.
    val nextIdToSearch = supervisor.location.getId() + math.pow(2, nextFingerToFixIndex).toLong
    val nextLocationToSearch = new FakeNetworkLocation(nextIdToSearch)
    findSuccessor(nextLocationToSearch) map {
      case newFinger => {
        fingers.updateTable(newFinger.get.location, newFinger.get.ref)
      }
    }
    nextFingerToFixIndex = (nextFingerToFixIndex + 1) % fingers.table.size
  }

  /**
   * With no predecessor, or with this node as its own, the table chooses one through
   * decideOfANewPredecessor; otherwise the predecessor has one second to answer IsAlive.
   */
  def checkPredecessor(): Unit = {
    fingers.predecessor match {
      case Some(item) if !item.location.isEqualTo(supervisor.location ) => {
        Future {
          Await.result( item.ref ? IsAlive( fingers.selfNodeRef.get), 1 second)
        } onFailure {
          case _ => {
            log.info(s"$supervisor predecessor (" + item.location + ") has failed")
            expiredNodeDetected(item)
          }
        }
      }
      case _ => fingers.decideOfANewPredecessor()
    }
  }

  /**
   * Informs a successor other than this node so its Notification case can adopt this node as
   * predecessor, marking it expired after three silent seconds. With no successor, it sets the
   * supervisor as successor once a lookup of its own location completes, whatever that lookup
   * returned.
   */
  def notifyNext(): Unit = {
    fingers.successor match {
      case Some(successor) if successor.location != supervisor.location => {
        Future {
          Await.result(successor.ref ? Notification( fingers.selfNodeRef.get), 3 seconds)
        } onFailure {
          case _ => {
            log.info(s"from $supervisor, successor " + successor + " has crashed")
            expiredNodeDetected(successor)
          }
        }
      }
      // A successor that is this node itself has nobody to notify.
      case Some(_) =>
      case None => {
        findSuccessor( supervisor.location) map { s => {
          fingers.setSuccessor(supervisor)
        }
        }
      }
    }
  }

  /**
   * A node reported as the successor's predecessor becomes the successor if it lies strictly
   * between self and the successor (self 10, successor 50, node 30), or if the successor wrapped
   * below self and the node is below it (self 90, successor 5, node 2). notifyNext follows either
   * way.
   */
  def stabilize(): Unit = {
    fingers.successor match {
      case Some(successor) => {
        Future {
          Await.result(successor.ref ? IsAlive(fingers.selfNodeRef.get), 1 second)
        } onFailure {
          case _ => {
            log.info(s"$supervisor successor ("+successor+") has failed")
            expiredNodeDetected(successor)
          }
        }
        (successor.ref ? GetPredecessor()).mapTo[Option[NodeRef]] map { predecessorOfSuccessor => {
          predecessorOfSuccessor match {
            case Some(nodeRef) => {
              if((nodeRef.location betweenEE( supervisor.location, successor.location)) ||
                (successor.location.isInferiorThan( supervisor.location) &&
                  nodeRef.location.isInferiorThan(successor.location))) {
                fingers.setSuccessor(nodeRef)
              }
            }
            case None => {
              // nothing to do
            }
          }
          notifyNext()
        }}
      }
      case None => {
        // nothing to do here
      }
    }
  }

  /**
   * Acts only when there is no successor; each finger that answers becomes the successor in its
   * callback, and each silent one is marked expired.
   */
  def checkingDeadlock(): Unit = {
    val successorNeedAnUpdate = fingers.successor match {
      case None => true
      case _ => false
    }
    if(successorNeedAnUpdate){
      // stops probing further fingers once one of them has answered
      var continue = true
      (0 until fingers.table.size).foreach { index =>
        if (continue) {
          fingers.table(index) match{
            case Some(finger) => {
              val future = Future {
                Await.result(finger.ref ? IsAlive(fingers.selfNodeRef.get), 1 second)
              }

              future.onFailure {
                case _ => expiredNodeDetected(finger)
              }

              future.onSuccess {
                case _ => {
                  fingers.setSuccessor(finger)
                  continue = false
                }
              }
            }
            case None =>
          }
        }
      }

    }
  }

  /**
   * Probes every filled slot; any that misses the one-second deadline is marked expired.
   */
  def checkingFingers(): Unit = {
    (0 until fingers.table.size).foreach { index =>
      fingers.table(index) match {
        case Some(finger) => {
          Future {
            Await.result(finger.ref ? IsAlive(fingers.selfNodeRef.get), 1 second)
          } onFailure {
            case _ => expiredNodeDetected(finger)
          }
        }
        case None =>
      }
    }
  }

  /**
   * With self 100, a last finger of 60 and a predecessor of 40, the predecessor takes the last
   * slot, and it also fills an empty last slot. Next, with a successor of 5 below self and a last
   * finger of 2, the successor becomes 2.
   */
  def checkingLastFinger(): Unit = {
    // todo: remove uncertainty :
    fingers.predecessor match{
      case Some(predecessorNodeRef) =>
        fingers.table(fingers.table.size - 1) match {
          case Some(lastFinger) => {
            if (lastFinger.location.isInferiorThan( supervisor.location) &&
              predecessorNodeRef.location.isInferiorThan(lastFinger.location)) {
              fingers.insertAtIndex(fingers.table.size - 1, predecessorNodeRef)
            }
          }
          case None => {
            fingers.insertAtIndex(fingers.table.size - 1, predecessorNodeRef)
          }
        }
      case None =>
    }

    // todo: remove uncertainty :
    fingers.successor match {
      case Some(successorNodeRef) if successorNodeRef.location.isInferiorThan( supervisor.location) => {
        fingers.table(fingers.table.size - 1) match{
          case Some(lastFinger) if lastFinger.location.isInferiorThan( successorNodeRef.location) => {
            fingers.setSuccessor(lastFinger)
          }
          case _ =>
        }
      }
      case _ =>
    }

  }

  override def postStop(): Unit ={
    // The maintenance loop ends at its next check of this flag.
    killed = true
  }

  /**
   * Called from probe callbacks on pool threads, outside the loop's lock.
   */
  def expiredNodeDetected(f: NodeRef): Unit ={
      log.info(s"from $supervisor, " + f + " has crashed")
      fingers.setExpired(f)
  }
}

/**
 * Shared by all ChordActor instances: the two-second ask timeout, and one cached pool that runs
 * every maintenance loop, Await wrapper and callback.
 */
object ChordActor {
  implicit val timeout: Timeout = Timeout(2 seconds)
  implicit val ec: ExecutionContextExecutorService = ExecutionContext.fromExecutorService( Executors.newCachedThreadPool())
}
