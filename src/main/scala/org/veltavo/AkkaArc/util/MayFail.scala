package org.veltavo.AkkaArc.util

import scala.concurrent.Future
import scala.util.Try

/**
 * A value that may be a failure; it travels between nodes, so it stays Java-serializable.
 */
case class MayFail[T](value: Try[T]) {

  /** Applies f to the value; a failure of the value or of f ends as a failed Future, not a throw. */
  def executeInProtectedSpace[R](f: T => R): Future[R] = Future.fromTry(value.map(f))
}

object MayFail {
  def protect[T](value: => T): MayFail[T] = MayFail(Try(value))
}
