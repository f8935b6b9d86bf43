/*
 * Parses key=value command-line arguments and requires ip and port. It then starts an actor system
 * named DvmsSystem, bound to that network location, and creates a PeerActor named node. When both
 * remote_ip and remote_port are given, it looks up the remote overlay actor and, once that lookup
 * succeeds, tells the local peer to connect to it.
 */
package org.veltavo.AkkaArc;

import java.util.concurrent.Executors

import akka.actor._
import org.veltavo.AkkaArc.util.Configuration
import akka.util.Timeout
import util.NetworkLocation
import scala.collection.mutable.HashMap
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

import scala.language.postfixOps

object Main extends App {
  override def main(args: Array[String]) {
    // Bounds the resolveOne lookup below to one second.
    implicit val timeout = Timeout(1 seconds)
    implicit val ec = ExecutionContext.fromExecutorService(Executors.newCachedThreadPool())

    var argumentHashMap = new HashMap[String, String]
    // An argument without '=' (such as debug) is stored with an empty value, so the contains
    // checks still find it.
    args.foreach(arg => {
      val argArray = arg.split("=")
      argArray.size match {
        case 1 => {
          argumentHashMap += (argArray(0) -> "")
        }
        case 2 => {
          argumentHashMap += (argArray(0) -> argArray(1))
        }
        case 3 => throw new Exception("Invalid argument: " + arg)
      }
    });
    if(!argumentHashMap.contains("ip"))
      throw new Exception("please specify <ip> argument")
    val ip = argumentHashMap("ip")
    if(!argumentHashMap.contains("port"))
      throw new Exception("please specify <port> argument")
    val port_as_string = argumentHashMap("port")
    val debug = if(argumentHashMap.contains("debug")) argumentHashMap("debug") else "false"
    val port = Integer.parseInt(port_as_string)

    // The local location carries this machine's hostname; the remote location built below does
    // not.
    val location = new NetworkLocation(ip, port, Some(NetworkLocation.getHostname))

    val system = ActorSystem("DvmsSystem", Configuration.generateNetworkActorConfiguration(location))
    val peer = system.actorOf(Props(new PeerActor(location)),name="node")

    //Should connect to another peer
    if(argumentHashMap.contains("remote_ip") && argumentHashMap.contains("remote_port"))
    {
      val remote_ip = argumentHashMap("remote_ip")
      val remote_port = argumentHashMap("remote_port")
      val remote_port_as_int = Integer.parseInt(remote_port)
      val remoteLocation = new NetworkLocation(remote_ip, remote_port_as_int)

      val remote = system.actorSelection("akka.tcp://DvmsSystem@" + remote_ip + ":" + remote_port + "/user/overlay" + remoteLocation.getId + "/overlay_actor");
      // If the lookup fails or times out, the future fails and no ConnectTo is sent.
      remote.resolveOne().map(peer ! PeerActorProtocol.ConnectTo(_, remoteLocation))
    }
  }
  
  
}
