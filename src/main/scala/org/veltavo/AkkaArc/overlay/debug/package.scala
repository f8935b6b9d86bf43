package org.veltavo.AkkaArc.overlay

package object debug {
  /** The Chord actor is the one that answers DebugChordProtocol. */
  type DebugChordActor = org.veltavo.AkkaArc.overlay.chord.ChordActor
}
