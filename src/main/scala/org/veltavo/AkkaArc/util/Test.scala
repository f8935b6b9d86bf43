/*
 * Runs as an application, printing NetworkLocation.getHostname() wrapped in angle brackets.
 */
package org.veltavo.AkkaArc.util

object Test extends App {
  println(s"<${NetworkLocation.getHostname()}>")
}
