/*
 * Runs a single ChordActor at id 42 whose supervisor is dead letters, so whatever it sends the
 * supervisor is dropped. On a ring of one node it must answer every lookup with itself and count a
 * ring size of 1. A GiveSomeNodeOutside search that starts at this node itself must get exactly
 * one answer.
 */
package org.veltavo.AkkaArc.overlay.chord

import java.util.concurrent.TimeoutException

import akka.actor.{ActorSystem, Inbox, Props}
import akka.pattern.ask
import org.junit.Assert._
import org.junit.{After, Test}
import org.veltavo.AkkaArc.overlay.chord.ChordActor.timeout
import org.veltavo.AkkaArc.overlay.chord.ChordProtocol.{FindSuccessor, GiveSomeNodeOutside}
import org.veltavo.AkkaArc.overlay.debug.DebugChordProtocol.GetRingSize
import org.veltavo.AkkaArc.util.{FakeNetworkLocation, MayFail, NodeRef}

import scala.concurrent.Await
import scala.concurrent.duration._

class ChordActorTest {

  /**
   * JUnit makes a new instance for each test, so each test gets a fresh system and Chord actor,
   * and stop ends them.
   */
  val system = ActorSystem("ChordActorTest")

  @After def stop(): Unit = {
    system.shutdown()
    system.awaitTermination()
  }

  val supervisor = NodeRef(FakeNetworkLocation(42), system.deadLetters)
  val chord = system.actorOf(Props(new ChordActor(supervisor)))

  @Test def aRingOfOneAnswersEveryLookupAndCountsItself(): Unit = {
    // The ids lie below, at and above 42, and every one of them resolves to node 42.
    for (id <- List(7L, 42L, 1000L)) {
      val successor = Await.result((chord ? FindSuccessor(FakeNetworkLocation(id))).mapTo[Option[NodeRef]], 5.seconds)
      assertEquals(Some(42L), successor.map(_.location.getId()))
    }
    assertEquals(1, Await.result(chord ? GetRingSize(), 5.seconds))
  }

  @Test def aSearchBackAtItsInitiatorEndsThere(): Unit = {
    val inbox = Inbox.create(system)
    inbox.send(chord, GiveSomeNodeOutside(List(MayFail.protect(supervisor)), supervisor, false, true))
    assertEquals(None, inbox.receive(5.seconds))
    // Inbox.receive throws a TimeoutException when nothing arrives within a second, which is the
    // expected outcome here.
    try { fail("answered again: " + inbox.receive(1.second)) } catch { case _: TimeoutException => }
  }
}
