/*
 * Checks that Main rejects bad arguments by throwing: a missing ip, a missing port, and a
 * key=value pair holding a second equals sign.
 */
package org.veltavo.AkkaArc

import org.junit.Assert._
import org.junit.Test

class MainTest {

  /**
   * Gives the thrown exception's message, or "no failure" when Main returns normally, so each case
   * is compared as a single string.
   */
  def failure(args: String*): String =
    try { Main.main(args.toArray); "no failure" } catch { case e: Exception => e.getMessage }

  @Test def argumentErrorsEndWithTheirException(): Unit = {
    assertEquals("please specify <ip> argument", failure("port=3000"))
    assertEquals("please specify <port> argument", failure("ip=127.0.0.1"))
    assertEquals("Invalid argument: a=b=c", failure("ip=127.0.0.1", "port=3000", "a=b=c"))
  }
}
