// Stand-in for Minecraft, written for BravoNix: the players online, by name in any case.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.TreeMap;

public final class PlayerList {
    private final Map<String, ServerPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void placeNewPlayer(ServerPlayer player) { players.put(player.getName().getString(), player); }
    public ServerPlayer getPlayerByName(String name) { return players.get(name); }
}
