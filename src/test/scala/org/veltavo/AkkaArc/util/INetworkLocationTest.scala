/*
 * Checks that locations compare by id alone, that the intervals (a, b] and (a, b) behave both
 * inside the ring and across the wrap past zero, and that a NetworkLocation id depends only on ip
 * and port and stays in range.
 */
package org.veltavo.AkkaArc.util

import org.junit.Assert._
import org.junit.Test

class INetworkLocationTest {

  def at(id: Long) = FakeNetworkLocation(id)

  @Test def comparesById(): Unit = {
    assertTrue(at(3).isEqualTo(at(3)))
    assertTrue(at(3).isDifferentFrom(at(4)))
    assertTrue(at(4).isSuperiorThan(at(3)))
    assertTrue(at(3).isInferiorThan(at(4)))
    assertFalse(at(3).isInferiorThan(at(3)))
  }

  @Test def betweenInsideTheRing(): Unit = {
    // The interval (10, 20] includes 20 but not 10. The open interval (10, 20) excludes 20.
    assertTrue(at(20).betweenIE(at(10), at(20)))
    assertFalse(at(10).betweenIE(at(10), at(20)))
    assertFalse(at(20).betweenEE(at(10), at(20)))
    assertTrue(at(15).betweenEE(at(10), at(20)))
    assertFalse(at(25).betweenIE(at(10), at(20)))
  }

  @Test def betweenAcrossTheWrapPoint(): Unit = {
    // Since 20 > 10, (20, 10] wraps: it holds 25 and 5 and its end 10, but not 15, which lies
    // between the bounds.
    assertTrue(at(25).betweenIE(at(20), at(10)))
    assertTrue(at(5).betweenIE(at(20), at(10)))
    assertTrue(at(10).betweenIE(at(20), at(10)))
    assertFalse(at(15).betweenIE(at(20), at(10)))
    assertTrue(at(5).betweenEE(at(20), at(10)))
    assertFalse(at(10).betweenEE(at(20), at(10)))
    // Equal bounds wrap too, and span the whole ring.
    assertTrue(at(3).betweenIE(at(10), at(10)))
    assertTrue(at(10).betweenIE(at(10), at(10)))
    assertTrue(at(30).betweenEE(at(10), at(10)))
  }

  @Test def networkIdComesFromIpAndPortAlone(): Unit = {
    val id = NetworkLocation("127.0.0.1", 3000).getId()
    // The hostname does not take part, so the same ip and port give the same id with or without
    // one.
    assertEquals(id, NetworkLocation("127.0.0.1", 3000, Some("somewhere")).getId())
    assertNotEquals(id, NetworkLocation("127.0.0.1", 3001).getId())
    // The id must lie in [0, 2^id_size), which for 32 bits means below 4294967296.
    assertTrue(id >= 0 && id < math.pow(2, Configuration.id_size).toLong)
  }
}
