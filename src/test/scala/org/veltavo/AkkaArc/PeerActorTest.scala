/*
 * Starts PeerActors, in one local actor system or in two remoting systems on loopback, reaches
 * each one's ChordService through GetOverlayServiceReference, and polls ringSize until every
 * service reports the expected count. The tests cover joining with ConnectTo and with join,
 * registering and deregistering event handlers on the Chord actor, and lookup and neighbour
 * queries on a three-node ring. Each test records the systems it starts in systems, and stop shuts
 * all of them down afterwards.
 */
package org.veltavo.AkkaArc

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.pattern.ask
import org.junit.Assert._
import org.junit.{After, Test}
import org.veltavo.AkkaArc.PeerActorProtocol.{ConnectTo, GetOverlayServiceReference}
import org.veltavo.AkkaArc.notification.Events.NeighbourChangedEvent
import org.veltavo.AkkaArc.notification.NotificationActorProtocol.{Deregister, Register}
import org.veltavo.AkkaArc.overlay.OverlayProtocol.InitCommunicationWithHim
import org.veltavo.AkkaArc.overlay.chord.ChordActor.timeout
import org.veltavo.AkkaArc.overlay.chord.ChordService
import org.veltavo.AkkaArc.util.{Configuration, FakeNetworkLocation, MayFail, NetworkLocation, NodeRef}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

class PeerActorTest {

  var systems: List[ActorSystem] = Nil

  /**
   * JUnit makes a new instance for each test, so this list holds only the current test's systems.
   * Waiting for termination releases ports 3100 and 3101 and the actor names before the next test
   * runs.
   */
  @After def stop(): Unit = systems.foreach { system =>
    system.shutdown()
    system.awaitTermination()
  }

  def started(system: ActorSystem): ActorSystem = { systems ::= system; system }

  /**
   * Await.result throws a TimeoutException after 5 seconds, which fails the test instead of
   * letting it hang.
   */
  def await[T](future: Future[T]): T = Await.result(future, 5.seconds)

  def service(peer: ActorRef): ChordService = await((peer ? GetOverlayServiceReference()).mapTo[ChordService])

  def localPeer(system: ActorSystem, id: Long): ChordService =
    service(system.actorOf(Props(new PeerActor(FakeNetworkLocation(id))), s"node$id"))

  /**
   * Polls every 200 ms for up to 30 s, then evaluates the condition once more, so that final check
   * decides the assertion.
   */
  def eventually(condition: => Boolean): Unit = {
    val deadline = 30.seconds.fromNow
    while (!condition && deadline.hasTimeLeft()) Thread.sleep(200)
    assertTrue("condition not reached in time", condition)
  }

  def ringSizeReaches(size: Int, services: ChordService*): Unit =
    // Try turns a failed or timed-out ringSize call into a "not yet", because a ring that is still
    // forming may not answer. Every service has to reach the size, not just one.
    services.foreach(s => eventually(Try(await(s.ringSize())).toOption.contains(size)))

  /** Peers 0, 10, 20, ... in one actor system, each joining the first through its service, as LocalExample does. */
  def localRing(size: Int): Seq[ChordService] = {
    val system = started(ActorSystem("LocalRing"))
    val services = (0 until size).map(i => localPeer(system, i * 10))
    // Ids are 0, 10, 20, and so on, and every later peer joins through peer 0. For size 3 that
    // gives the ring 0, 10, 20.
    services.tail.foreach(_.join(services.head))
    ringSizeReaches(size, services: _*)
    services
  }

  @Test def peersOfTwoNetworkSystemsJoinWithConnectTo(): Unit = {
    // Two separate systems, each with one peer named "node". The id of each location comes from
    // its ip and port.
    val peers = List(3100, 3101).map { port =>
      val location = NetworkLocation("127.0.0.1", port)
      val system = started(ActorSystem("DvmsSystem", Configuration.generateNetworkActorConfiguration(location)))
      (system, location, system.actorOf(Props(new PeerActor(location)), "node"))
    }
    // The first peer is the contact. The second peer joins it, and its own system resolves the
    // remote path.
    val List((_, contactLocation, contactPeer), (system, _, peer)) = peers
    // The contact's Chord actor, found at the path Main builds.
    val contact = await(system.actorSelection(
      s"akka.tcp://DvmsSystem@127.0.0.1:3100/user/overlay${contactLocation.getId}/overlay_actor").resolveOne())
    // Once the contact's Chord actor is found, ConnectTo lets the second peer join the contact's
    // ring.
    peer ! ConnectTo(contact, contactLocation)
    ringSizeReaches(2, service(contactPeer), service(peer))
  }

  @Test def peersOfOneSystemFormOneRing(): Unit = {
    localRing(5)
  }

  @Test def handlersAreCalledOnJoinUntilDeregistered(): Unit = {
    val system = started(ActorSystem("Notification"))
    val first = localPeer(system, 0)
    val chordActor = await(first.getNodeRef()).ref
    val calls = new AtomicInteger
    // An AtomicInteger is used because the handler runs on actor threads while the test thread
    // reads the count.
    val handler = (_: NeighbourChangedEvent) => { calls.incrementAndGet(); () }
    chordActor ! Register(handler)
    localPeer(system, 10).join(first)
    // Waiting for an event and then for a ring of 2 means that events caused by node 10 joining
    // are over before the count is reset.
    eventually(calls.get > 0)
    ringSizeReaches(2, first)

    chordActor ! Deregister(handler)
    // The Chord actor hands this on through the NotificationActor to the peer, which answers it:
    // once it is answered, the Deregister before it has been handled.
    await(chordActor ? GetOverlayServiceReference())
    // The reset happens only after Deregister has been handled, so any later call could only come
    // from a handler that was still registered.
    calls.set(0)
    localPeer(system, 20).join(first)
    ringSizeReaches(3, first)
    assertEquals(0, calls.get)
  }

  @Test def serviceCallsAnswerOnARing(): Unit = {
    val Seq(s0, s10, s20) = localRing(3)
    def id(node: Option[NodeRef]) = node.map(_.location.getId())
    def neighbourId(answer: Future[Option[MayFail[NodeRef]]]) =
      await(answer).map(n => await(n.executeInProtectedSpace(_.location.getId())))

    assertEquals(10L, await(s10.getNodeRef()).location.getId())
    // On the ring 0, 10, 20, id 15 falls in (10, 20], so its successor is 20. Id 25 lies past 20,
    // so its lookup wraps round to 0.
    assertEquals(Some(20L), id(await(s0.findSuccessor(FakeNetworkLocation(15)))))
    assertEquals(Some(0L), id(await(s10.findSuccessor(FakeNetworkLocation(25)))))
    // Node 10 is expected to list its two ring neighbours, 0 and 20.
    assertEquals(List(0L, 20L), await(s10.getNeighbourHood()).map(_.location.getId()))

    // Peer 0 offers 10. With 10 excluded it offers 20, and with both excluded it offers nothing.
    // The test expects both local variants to answer None on this ring.
    assertEquals(Some(10L), neighbourId(s0.giveSomeNeighbour()))
    val node10 = MayFail.protect(await(s10.getNodeRef()))
    assertEquals(Some(20L), neighbourId(s0.giveSomeNeighbourOutside(List(node10))))
    val all = List(s10, s20).map(s => MayFail.protect(await(s.getNodeRef())))
    assertEquals(None, neighbourId(s0.giveSomeNeighbourOutside(all)))
    assertEquals(None, neighbourId(s0.locallyGiveSomeNeighbour()))
    assertEquals(None, neighbourId(s0.locallyGiveSomeNeighbourOutside(List(node10))))

    // localRing started exactly one system in this test, so systems.head is that system.
    val s30 = localPeer(systems.head, 30)
    val contact = await(s0.getNodeRef())
    // Here peer 30 is handed the contact's actor and location directly, instead of joining through
    // join.
    s30.forward(InitCommunicationWithHim(contact.ref, contact.location))
    ringSizeReaches(4, s0, s30)
  }
}
