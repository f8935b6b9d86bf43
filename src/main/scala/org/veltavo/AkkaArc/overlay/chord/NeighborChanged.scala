/*
 * Message that ChordActor hands to onNeighborChanged, which logs it.
 */
package org.veltavo.AkkaArc.overlay.chord

import org.veltavo.AkkaArc.util.NodeRef

case class NeighborChanged(oldNeighbor: Option[NodeRef], newOne: NodeRef, cause: String) extends ChordMessage
