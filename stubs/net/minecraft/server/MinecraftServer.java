// Stand-in for the Minecraft server, written for BravoNix: loads the mod through fabric.mod.json, fires its
// events and runs typed commands and menu clicks. It is no game: no world, no network, no ticks.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public final class MinecraftServer {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess registryAccess = new RegistryAccess();
    /**
     * Ops last only while this server runs; the game keeps them in ops.json.
     */
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList getPlayerList() { return playerList; }
    public RegistryAccess registryAccess() { return registryAccess; }

    /**
     * Creates and starts each class that entrypoints.main names, lets them register commands,
     * then fires SERVER_STARTED. Listeners of an earlier server in this JVM are dropped first.
     */
    public void start() throws IOException, ReflectiveOperationException {
        Stream.of(CommandRegistrationCallback.EVENT, ServerLifecycleEvents.SERVER_STARTED, ServerLifecycleEvents.SERVER_STOPPING,
                ServerPlayConnectionEvents.JOIN).forEach(Event::clear);
        try (Reader reader = new InputStreamReader(MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void stop() { ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this); }

    /**
     * Runs one line: join NAME, op NAME, give NAME ITEM COUNT, /command as the console, or NAME
     * followed by /command, click SLOT [right] [shift] [middle], or tab /partial command.
     */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].isEmpty()) return;
        if (words[0].startsWith("/")) { command(new CommandSourceStack(this, null, "Server", Commands.LEVEL_OWNERS), line.trim().substring(1)); return; }
        if (words[0].equals("join")) { join(words[1]); return; }
        ServerPlayer player = playerList.getPlayerByName(words[words[0].equals("op") || words[0].equals("give") ? 1 : 0]);
        if (player == null) throw new IllegalArgumentException("No such player in: " + line);
        CommandSourceStack source = new CommandSourceStack(this, player, player.getName().getString(), ops.contains(player.getUUID()) ? Commands.LEVEL_OWNERS : 0);
        String rest = line.substring(line.indexOf(words[0]) + words[0].length()).stripLeading();
        if (words[0].equals("op")) ops.add(player.getUUID());
        else if (words[0].equals("give")) player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(words[2]))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + words[2])), Integer.parseInt(words[3])));
        else if (rest.startsWith("/")) command(source, rest.substring(1));
        else if (words[1].equals("tab")) tab(source, rest.substring(rest.indexOf('/') + 1));
        else if (words[1].equals("click")) {
            List<String> flags = List.of(words).subList(3, words.length);
            boolean middle = flags.contains("middle");
            player.containerMenu.clicked(Integer.parseInt(words[2]), middle ? 2 : flags.contains("right") ? 1 : 0,
                    middle ? ContainerInput.CLONE : flags.contains("shift") ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, player);
        } else throw new IllegalArgumentException("Unknown line: " + line);
    }

    /**
     * A player with the offline-mode UUID of the name; JOIN fires as it enters.
     */
    private void join(String name) {
        ServerPlayer player = new ServerPlayer(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        playerList.placeNewPlayer(player);
        System.out.println(name + " joined with UUID " + player.getStringUUID());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), new PacketSender() { }, this);
    }

    /**
     * Errors go back to the source, as the game sends them.
     */
    private void command(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /**
     * The suggestions go to the source as a message, so that a player keeps them.
     */
    private void tab(CommandSourceStack source, String partial) {
        try {
            List<String> suggestions = dispatcher.getCompletionSuggestions(partial, source).join().getList();
            source.sendSuccess(() -> Component.literal("Suggestions: " + String.join(" ", suggestions)), false);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
