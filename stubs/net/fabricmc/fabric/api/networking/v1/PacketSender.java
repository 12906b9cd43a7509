// Stand-in for Fabric API, written for BravoNix: sends packets to one connection; the stand-in server sends none.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
