/*
 * Exercises FingersTable for node 8 with four fingers. The tests check which finger an inserted id
 * lands in, how successor and predecessor enter the table and how expiry removes them, how a new
 * predecessor is picked, and how the closest preceding node is found. Each test starts from a
 * fresh table.
 */
package org.veltavo.AkkaArc.overlay.chord

import org.junit.Assert._
import org.junit.Test
import org.veltavo.AkkaArc.util.{FakeNetworkLocation, NodeRef}

class FingersTableTest {

  // Node 8 with four fingers: (9, 10], (10, 12], (12, 16], and the last one for nodes below 8.
  val table = new FingersTable(FakeNetworkLocation(8), 4)

  /**
   * The ref is null because these tests compare only ids and equality and never send anything.
   */
  def node(id: Long) = NodeRef(FakeNetworkLocation(id), null)

  /**
   * One Option of an id for each finger, in finger order.
   */
  def ids = table.table.toList.map(_.map(_.location.getId()))

  @Test def updateTablePutsNodesInTheirIntervals(): Unit = {
    // 11 lies in (10, 12] and goes to the second finger. 14 lies in (12, 16] and goes to the
    // third. Node 8 is the table's own id and lands in no finger.
    table.updateTable(FakeNetworkLocation(11), null)
    table.updateTable(FakeNetworkLocation(14), null)
    table.updateTable(FakeNetworkLocation(8), null)
    assertEquals(List(None, Some(11), Some(14), None), ids)
  }

  @Test def lastFingerKeepsTheLowestNodeBelowThisOne(): Unit = {
    table.updateTable(FakeNetworkLocation(3), null)
    table.updateTable(FakeNetworkLocation(2), null)
    table.updateTable(FakeNetworkLocation(5), null)
    // Of 3, 2 and 5, all below 8, the last finger ends up holding the lowest, 2.
    assertEquals(Some(2), ids.last)
  }

  @Test def neighboursEnterTheTableAndLeaveItWhenExpired(): Unit = {
    table.setSuccessor(node(11))
    table.setPredecessor(node(3))
    // Successor 11 fills the second finger, and predecessor 3 fills the last.
    assertEquals(List(None, Some(11), None, Some(3)), ids)
    table.setExpired(node(11))
    assertEquals(None, table.successor)
    // Expiring 11 clears the successor and its finger but leaves the predecessor in place.
    assertEquals(Some(node(3)), table.predecessor)
    assertEquals(List(None, None, None, Some(3)), ids)
  }

  @Test def aLostPredecessorIsReplacedByTheNodeBelowInTheLastFinger(): Unit = {
    table.updateTable(FakeNetworkLocation(11), null)
    table.updateTable(FakeNetworkLocation(3), null)
    table.decideOfANewPredecessor()
    assertEquals(Some(3L), table.predecessor.map(_.location.getId()))
  }

  @Test def closestPrecedingNodeIsTheFarthestFingerBeforeTheTarget(): Unit = {
    table.updateTable(FakeNetworkLocation(11), null)
    table.updateTable(FakeNetworkLocation(14), null)
    // For target 13, finger 14 is not before 13, so 11 wins. For target 20, both fingers are
    // before it, and 14 is the farther one.
    assertEquals(Some(11L), table.getClosestPrecedingNode(FakeNetworkLocation(13)).map(_.location.getId()))
    assertEquals(Some(14L), table.getClosestPrecedingNode(FakeNetworkLocation(20)).map(_.location.getId()))
  }

  @Test def withNoFingerThisNodePrecedesTheTarget(): Unit = {
    table.selfNodeRef = Some(node(8))
    assertEquals(Some(node(8)), table.getClosestPrecedingNode(FakeNetworkLocation(12)))
    // With no fingers set, node 8 is returned for target 12, above 8, but None for target 5, below
    // it.
    assertEquals(None, table.getClosestPrecedingNode(FakeNetworkLocation(5)))
  }
}
