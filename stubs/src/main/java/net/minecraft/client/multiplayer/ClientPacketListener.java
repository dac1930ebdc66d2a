// Stand-in for the game: the client's connection to its server (single player too has one).
package net.minecraft.client.multiplayer;

/**
 * Empty here; the game's listener sends packets to the server.
 */
public class ClientPacketListener {
}
