/*
 * Message case class wrapping a single string payload.
 */
package org.veltavo.AkkaArc

case class ToOverlayActor(msg:String)
