// Stand-in for Minecraft, written for BravoNix: who runs a command, a player or the console, with a permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String textName;
    private final int permissionLevel;

    /**
     * player is null for the console.
     */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String textName, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public boolean isPlayer() { return player != null; }
    public ServerPlayer getPlayer() { return player; }
    public Entity getEntity() { return player; }
    public String getTextName() { return textName; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * Goes to this source only: the stand-in has no other operators to broadcast to.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { send(message.get()); }
    public void sendFailure(Component message) { send(message); }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[" + textName + "] " + message.getString());
    }
}
