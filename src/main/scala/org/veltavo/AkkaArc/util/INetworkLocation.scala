package org.veltavo.AkkaArc.util

/**
 * A place on the Chord ring: locations are compared by their id alone.
 */
trait INetworkLocation extends Serializable {

  def getId(): Long

  def isEqualTo(other: INetworkLocation): Boolean = getId() == other.getId()

  def isDifferentFrom(other: INetworkLocation): Boolean = !isEqualTo(other)

  def isSuperiorThan(other: INetworkLocation): Boolean = getId() > other.getId()

  def isInferiorThan(other: INetworkLocation): Boolean = getId() < other.getId()

  /**
   * True when this id lies in the ring interval (a, b]. When a >= b the interval goes round past
   * zero, so a == b spans the whole ring.
   */
  def betweenIE(a: INetworkLocation, b: INetworkLocation): Boolean =
    if (a.isInferiorThan(b)) isSuperiorThan(a) && !isSuperiorThan(b)
    else isSuperiorThan(a) || !isSuperiorThan(b)

  /**
   * True when this id lies in the open ring interval (a, b), going round past zero when a >= b.
   */
  def betweenEE(a: INetworkLocation, b: INetworkLocation): Boolean =
    if (a.isInferiorThan(b)) isSuperiorThan(a) && isInferiorThan(b)
    else isSuperiorThan(a) || isInferiorThan(b)
}
