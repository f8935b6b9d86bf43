/*
 * Checks that executeInProtectedSpace gives a completed success for a good value, and a failed
 * Future both when the value itself threw and when the applied function throws.
 */
package org.veltavo.AkkaArc.util

import org.junit.Assert._
import org.junit.Test

import scala.util.{Failure, Success}

class MayFailTest {

  @Test def failuresEndAsFailedFutures(): Unit = {
    // Future.fromTry is already completed, so value can be read at once without awaiting: 2 * 2
    // gives Some(Success(4)).
    assertEquals(Some(Success(4)), MayFail.protect(2).executeInProtectedSpace(_ * 2).value)
    val throwing = MayFail.protect[Int](throw new IllegalStateException("no value"))
    assertTrue(throwing.executeInProtectedSpace(_ * 2).value.get.isInstanceOf[Failure[_]])
    // Here the value succeeds but dividing by zero throws, and the result still ends as a Failure
    // rather than a thrown exception.
    assertTrue(MayFail.protect(2).executeInProtectedSpace(_ / 0).value.get.isInstanceOf[Failure[_]])
  }
}
