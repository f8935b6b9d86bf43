package org.veltavo.AkkaArc.overlay.chord

import org.veltavo.AkkaArc.util.{FakeNetworkLocation, Tabulator, Configuration, NodeRef, INetworkLocation}
import math._
import akka.actor.ActorRef
import scala.util.control.Breaks._

object FingersTable {
  def apply(location: INetworkLocation) = new FingersTable(location, Configuration.id_size)
}

/**
 *
 *  Chord finger table. Its methods lock it, since ChordActor's maintenance loop and future
 *  callbacks call them beside its receive.
 */
class FingersTable(location: INetworkLocation, m: Int) {

  /** Finger table. Note that the table may contains None elements */
  var table = Array.fill[Option[NodeRef]](m)(None)

  var selfNodeRef: Option[NodeRef] = None

  var _predecessor: Option[NodeRef] = None
  var _successor: Option[NodeRef] = None
  var expired: List[NodeRef] = Nil

  /** Updates the finger table with a node whose time is unknown */
  def updateTable(location: INetworkLocation, ref: ActorRef): Boolean = updateTable(location, ref, -1)

  /** Puts a finger at the given index of the finger table, unless it is this node itself */
  def insertAtIndex(n: Int, f: NodeRef): Unit = synchronized {
    // This node never appears in its own table.
    if (f.location.isDifferentFrom(location))
      table(n) = Some(f)
  }

  /** Updates the finger table: the node is put at every index whose interval
    * contains it, and kept as last finger when it precedes this node.
    * Always returns true.
    * */
  def updateTable(location: INetworkLocation, ref: ActorRef, time: Long, isPredecessor : Boolean  = false): Boolean = synchronized {

    // This still returns true, so callers cannot tell a refused self-update from a real one.
    if (location.isEqualTo(this.location)) return true // we refuse to update the table with ourselves

    var previousIndex = this.location.getId
    breakable {
      for (v <- 0 until m) {

        // we look for the index in the table
        val currentIndex = (this.location.getId + pow(2, v).toLong)
        var nextIndex = (this.location.getId + pow(2, v + 1).toLong)
        // The last interval wraps back to this node's own id.
        if (v == m - 1) {
          // the last interval of the table ends at the id of this node
          nextIndex = this.location.getId
        }

        val currentLocation = new FakeNetworkLocation(currentIndex)
        val nextLocation = new FakeNetworkLocation(nextIndex)

        // A node is stored at every index whose interval it falls in, so one node can fill several
        // entries. For example, with id 5 and v = 2 the bounds are 9 and 13.
        if (location.isSuperiorThan(currentLocation) && !location.isSuperiorThan(nextLocation)) {
          insertAtIndex(v, new NodeRef(location, ref, time))
        }
        previousIndex = currentIndex
      }
    }
    // The last slot keeps the lowest-ranked inferior node seen, replacing the node the loop may
    // have just put there.
    if (location.isInferiorThan(this.location)) {
      // location is a predecessor
      table(m - 1) match {
        case Some(finger) => {
          //we have a finger
          if (finger.location.isSuperiorThan(location)) {
            // the finger we have is superior to the predecessor we found. Lets reference that instead of the existing one
            // if the new predecessor is actually inferior than current predecessor
            insertAtIndex(m-1,new NodeRef(location,ref,time))
          }
        }
        case None =>
          // we did not find a preceeding finger. We set the future predecessor here.
          insertAtIndex(m-1,new NodeRef(location,ref,time))
      }
    }

    true;
  }

  /**
   * Entries are matched by location rather than by ref, so every table slot holding that location
   * is cleared.
   */
  def setExpired( f: NodeRef): Unit = synchronized {
        expired = f :: expired
        predecessor match {
          case Some(finger: NodeRef) if finger.location.isEqualTo(f.location) => _predecessor = None
          case _ =>
        }
        successor match {
          case Some(finger: NodeRef) if finger.location.isEqualTo(f.location) => _successor = None
          case _ =>
        }
        for(i <- 0 until m) {
          table(i) match {
            case Some(n: NodeRef) if n.location.isEqualTo(f.location) =>
              table(i) = None
            case _ =>
          }
        }
  }

  def successor: Option[NodeRef] = synchronized { _successor }

  def predecessor: Option[NodeRef] = synchronized { _predecessor }

  def setSuccessor(item: NodeRef): Unit = synchronized {
    val previousSuccessor = successor
    previousSuccessor match {
      case Some(n) =>
        // Setting the same successor again returns early, so no NeighborChanged is sent.
        if (n.location.isEqualTo(item.location)) return
      case _ =>
    }

    _successor = Some(item)

    // A successor equal to this node is recorded but skips the table update and the notification.
    if(!item.location.isEqualTo(location)) {
      val updateTable = this.updateTable(item.location, item.ref, item.time)
      if (updateTable) {
         // Neighbours are notified only once selfNodeRef has been set.
         selfNodeRef match {
          case Some(finger) =>
            finger.ref ! NeighborChanged(previousSuccessor, item, "setSuccessor")
          case None =>
          }
      }
    }
  }

  def setPredecessor(item: NodeRef): Unit = synchronized {
    val previousPredecessor = predecessor
    previousPredecessor match {
      case Some(n) => if (n.location.isEqualTo(item.location)) return
      case _ =>
    }

    _predecessor = Some(item)

    if(!item.location.isEqualTo(location)) {
      val updateTable = this.updateTable(item.location, item.ref, item.time, true)
      if (updateTable) {
        selfNodeRef match {
          case Some(finger) =>finger.ref ! NeighborChanged(previousPredecessor, item, "setPredecessor")
          case None =>
        }
      }
    }

  }

  def getClosestPrecedingNode(location: INetworkLocation): Option[NodeRef] = synchronized {
    // Scanning from the farthest finger down makes the first match the closest preceding node.
    for (v <- m -1 to 0 by -1) {
      table(v) match {
        case Some(finger) => {
          if (finger.location.betweenIE(this.location, location) && finger.location.isInferiorThan(location))
            return Some(finger)
        }
        case None =>
      }
    }
    val closest = successor match {
      case Some(successorNodeRef) if successorNodeRef.location.betweenEE(this.location, location) =>
        successor
      case _ =>
        selfNodeRef
    }

    closest match {
      case Some(closestNodeRef) if closestNodeRef.location.isInferiorThan(location) && closestNodeRef.location.isDifferentFrom(location) =>
        closest
      // This falls back to the last finger, which may be None, when neither the successor nor self
      // precedes the target.
      case _ =>
        table(table.size - 1)
    }
  }

  /**
   * The last finger, which keeps a node below this one, is tried first, then the other fingers
   * from the highest index down, then the successor. An existing predecessor is never replaced.
   */
  def decideOfANewPredecessor(): Unit = synchronized {
      predecessor match {
        case None => {
          // we dont have a predecessor setup?
          breakable {
            for( k <- m - 1 to 0 by -1) {
              table(k) match {
                case None =>
                case found @ Some(_) => {
                  _predecessor = found
                  break
                }
              }
            }
          }
        }
        case _ =>
      }
      predecessor match {
        case None => {
          // we still dont have a predecessor
          // lets get the successor if there is one we set the predecessor to that
          successor match {
            case None =>
            case found @ Some(_) =>
             _predecessor = found
          }
        }
        case _ =>
      }
  }

  override def toString(): String = {

    var listOfFingers = List(List(" ", " n ", " successors "))
    for (v <- 0 until m) {
      // This shows id + 2^v. For example, id 5 and v 3 gives 13.
      val index = (location.getId + pow(2, v)).toLong

      val list = List(s" n+2^$v ",
        s" $index ",
        table(v).toString)
      listOfFingers = list :: listOfFingers
    }

    "%s\n%s\n\n".format(
      Tabulator.format(List(
        List("Fingers of", s"${location.getId}"),
        List("predecessor", s"$predecessor"),
        List("successor", s"$successor"))),
      Tabulator.format(listOfFingers.reverse))
  }
}
