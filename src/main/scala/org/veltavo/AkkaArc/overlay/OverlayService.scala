package org.veltavo.AkkaArc.overlay

import akka.actor.ActorSystem
import org.veltavo.AkkaArc.util.{NodeRef, MayFail}
import scala.concurrent.Future

/**
 * Neighbour queries complete with an Option, so callers must handle None as well as a failed
 * Future.
 */
trait OverlayService {

  /**
   * Forwards the message to the overlay supervisor
   * @param msg the message to send
   */
  def forward(msg: OverlayMessage)

  /**
   * Asks the Overlay to join the related Overlay network of an existing node
   * @param otherChordService the node to join
   */
  def join(otherChordService: OverlayService)

  /**
   * Get the NodeRef of the Overlay Node this instance is
   * @return the Future very NodeRef of this overlay node
   */
  def getNodeRef(): Future[NodeRef]

  /**
   * Ask the Overlay to give the nodeRef value of an known node that belong to the overlay network. We do not impose the
   * way this node is selected. It could be randomly or not. This method give access to neighbours nodes outside of this
   * overlay network.
   * @return a node known by the overlay network
   */
  def giveSomeNeighbour(): Future[Option[MayFail[NodeRef]]]

  /**
   * Same as giveSomeNeighbour, but the given node is chosen outside of the provided list of nodes.
   * @param nodes the nodes to exclude
   * @return a node known by the overlay network
   */
  def giveSomeNeighbourOutside(nodes: List[MayFail[NodeRef]]): Future[Option[MayFail[NodeRef]]]

  /**
    * Ask the Overlay to give the nodeRef value of an known node that belong to the overlay network. We do not impose the
    * way this node is selected. It could be randomly or not. This method give access to neighbours nodes outside of this
    * overlay network. This method will not query the depending overlay for remote neighbour node but will reply with what
    * he knows locally
    * @return a node known by the overlay network
    */
  def locallyGiveSomeNeighbour():Future[Option[MayFail[NodeRef]]]

  /**
   * Same as locallyGiveSomeNeighbour, but the given node is chosen outside of the provided list of nodes.
   * @param nodes the nodes to exclude
   * @return a node known by the overlay network
   */
  def locallyGiveSomeNeighbourOutside(nodes: List[MayFail[NodeRef]]): Future[Option[MayFail[NodeRef]]]

}

/**
 * Both methods return the same OverlayService interface, so callers need not know which one
 * produced their service.
 */
trait OverlayServiceFactory {

  def runOverlayService(system: ActorSystem, supervisor: NodeRef): OverlayService

  /**
   * Unlike runOverlayService, this one takes the supervisor wrapped in MayFail rather than as a
   * plain NodeRef.
   */
  def connectRemoteService(system: ActorSystem, supervisor: MayFail[NodeRef]): OverlayService

}
