/*
 * Wires a server-side economy into the game: a data store and a market service are built at
 * startup, and chat commands are registered as thin adapters that call into that service. On
 * initialize, the store loads a config, the service is created from it, and lifecycle hooks are
 * attached: accounts are ensured on join, the registry is scanned once the server has started, and
 * everything is saved while stopping. Every command handler reads the shared store and market
 * fields at run time and sends the service's text result back to the caller. Owner-gated commands
 * share one permission check, and fund or balance changes append a line to the store's audit log.
 */
package com.bravonix;

import com.google.gson.JsonObject;
import com.bravonix.gui.MarketGui;
import com.bravonix.model.MarketConfig;
import com.bravonix.service.DataStore;
import com.bravonix.service.MarketService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Entry point run once by the mod loader; all command lambdas registered here capture this
 * instance and so read the store and market fields set in onInitialize.
 */
public final class BravoNixMod implements ModInitializer {
    public static final String MOD_ID = "bravonix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Assigned in onInitialize before any callback is registered, so every event and command
     * handler finds it non-null when it runs.
     */
    private DataStore store;
    /**
     * Shared by every handler; reloadConfig swaps its configuration in place, so handlers keep
     * using this same object after a reload.
     */
    private MarketService market;

    /**
     * Order matters: the market must exist before the event and command lambdas that dereference
     * it are registered.
     */
    @Override
    public void onInitialize() {
        store = new DataStore();
        // Loaded once here and kept only for the startup log line; later reloads go through
        // market.reloadConfig and do not update this local.
        MarketConfig config = store.loadConfig();
        market = new MarketService(store, config);

        // Creates or confirms a money account for each joining player, so balance lookups for
        // online players have an entry to read.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> market.ensureAccount(handler.player.getUUID()));
        // Persists market state while the server is stopping, so balances and listings changed
        // since the last save reach disk.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> market.saveAll());
        // The item registry is scanned only after the server has started, when registries are
        // populated; the reload command repeats this scan.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> market.scanRegistry());

        // The callback may run more than once per server lifetime, for example on a datapack
        // reload, so each registration here must be repeatable.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The bare /market opens the home GUI; the sell, claim and cancel subcommands reply in
            // chat with the service's result string.
            dispatcher.register(literal("market")
                    .executes(c -> { MarketGui.openHome(c.getSource().getPlayerOrException(), market); return 1; })
                    .then(literal("sell")
                            .then(argument("quantity", integer(1))
                                    .executes(c -> {
                                        ServerPlayer p = c.getSource().getPlayerOrException();
                                        p.sendSystemMessage(Component.literal(market.createListing(p, getInteger(c, "quantity"))));
                                        return 1;
                                    })))
                    .then(literal("claim").executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException(); p.sendSystemMessage(Component.literal(market.claim(p))); return 1; }))
                    .then(literal("cancel")
                            .then(argument("listing", StringArgumentType.word())
                                    .executes(c -> {
                                        ServerPlayer p = c.getSource().getPlayerOrException();
                                        // UUID.fromString throws IllegalArgumentException on
                                        // malformed text, so a bad listing id becomes a failure
                                        // message and return value 0 instead of a command error.
                                        try { p.sendSystemMessage(Component.literal(market.cancelListing(p, UUID.fromString(getString(c, "listing"))))); return 1; }
                                        catch (IllegalArgumentException e) { return failure(c.getSource(), "Invalid listing UUID."); }
                                    })))
                    .then(literal("mine").executes(c -> { MarketGui.openMyListings(c.getSource().getPlayerOrException(), market, 0); return 1; }))
                    .then(literal("notifications").executes(c -> { MarketGui.openNotifications(c.getSource().getPlayerOrException(), market, 0); return 1; })));

            // /shop works in two forms: with an item id and an optional quantity, and without a
            // quantity, where buy uses 1 and sell asks the market for a default amount.
            dispatcher.register(literal("shop")
                    .executes(c -> { MarketGui.openShop(c.getSource().getPlayerOrException(), market, 0); return 1; })
                    .then(literal("buy")
                            .then(argument("item", IdentifierArgument.id())
                                    .suggests((c, b) -> suggestShopItems(market, true, b))
                                    .executes(c -> {
                                        ServerPlayer p = c.getSource().getPlayerOrException();
                                        return privateTransactionResult(c.getSource(),
                                                market.buyFromShop(p, IdentifierArgument.getId(c, "item").toString(), 1));
                                    })
                                    .then(argument("quantity", integer(1))
                                            .executes(c -> {
                                                ServerPlayer p = c.getSource().getPlayerOrException();
                                                return privateTransactionResult(c.getSource(),
                                                        market.buyFromShop(p, IdentifierArgument.getId(c, "item").toString(), getInteger(c, "quantity")));
                                            }))))
                    .then(literal("sell")
                            .then(argument("item", IdentifierArgument.id())
                                    .suggests((c, b) -> suggestShopItems(market, false, b))
                                    .executes(c -> {
                                        ServerPlayer p = c.getSource().getPlayerOrException();
                                        // The parsed identifier is turned back into text, so both
                                        // the price lookup and the sale use the same namespaced id
                                        // string.
                                        String id = IdentifierArgument.getId(c, "item").toString();
                                        return privateTransactionResult(c.getSource(),
                                                market.sellToShop(p, id, market.sellQuantity(id)));
                                    })
                                    .then(argument("quantity", integer(1))
                                            .executes(c -> {
                                                ServerPlayer p = c.getSource().getPlayerOrException();
                                                return privateTransactionResult(c.getSource(),
                                                        market.sellToShop(p, IdentifierArgument.getId(c, "item").toString(), getInteger(c, "quantity")));
                                            }))))
                    .then(literal("search")
                            .then(argument("query", StringArgumentType.greedyString())
                                    .executes(c -> { MarketGui.openShopSearch(c.getSource().getPlayerOrException(), market, 0, getString(c, "query")); return 1; }))));

            // /sell uses the held stack, /sell <qty> uses an explicit amount,
            // and /sell all sells all held items.
            dispatcher.register(literal("sell")
                    .executes(c -> {
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        // Looks up the registry id of the main-hand item so the default sell
                        // quantity can be chosen per item, as in /shop sell.
                        String id = BuiltInRegistries.ITEM
                                .getKey(p.getMainHandItem().getItem())
                                .toString();
                        return privateTransactionResult(c.getSource(),
                                market.sellHeldToShop(p, market.sellQuantity(id)));
                    })
                    .then(argument("quantity", integer(1))
                            .executes(c -> {
                                ServerPlayer p = c.getSource().getPlayerOrException();
                                // The explicit quantity must be at least 1, which integer(1)
                                // enforces before the handler runs.
                                return privateTransactionResult(c.getSource(),
                                        market.sellHeldToShop(p, getInteger(c, "quantity")));
                            }))
                    .then(literal("all")
                            .executes(c -> {
                                ServerPlayer p = c.getSource().getPlayerOrException();
                                // Whatever the outcome, the reply comes through
                                // privateTransactionResult, so the command returns 1 even when the
                                // message reports a refusal.
                                return privateTransactionResult(c.getSource(), market.sellAllHeldToShop(p));
                            })));

            // Players can check only their own balance with the bare form; naming a player replies
            // to the caller through sendSuccess with no broadcast to operators.
            dispatcher.register(literal("balance")
                    .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException(); p.sendSystemMessage(Component.literal("Balance: " + market.shortMoney(market.balance(p.getUUID())))); return 1; })
                    .then(argument("player", EntityArgument.player())
                            .executes(c -> {
                                ServerPlayer p = EntityArgument.getPlayer(c, "player");
                                // The target is resolved by EntityArgument, so only online players
                                // can be looked up.
                                c.getSource().sendSuccess(() -> Component.literal(p.getName().getString()+" balance: "+market.shortMoney(market.balance(p.getUUID()))), false);
                                return 1;
                            })));

            // Server fund commands. Anyone can view the balance; paying out, adjusting
            // and viewing the history are owner-only.
            LiteralArgumentBuilder<CommandSourceStack> serverFund = literal("serverfund")
                    .executes(c -> {
                        c.getSource().sendSuccess(() -> Component.literal("Server fund: " + market.shortMoney(market.serverFund())), false);
                        return 1;
                    });
            // Each guarded subcommand carries its own requires, so the bare /serverfund view stays
            // open to everyone while the branches below stay hidden from non-owners.
            serverFund.then(literal("pay")
                    .requires(s -> isOwner(s, market.config()))
                    .then(argument("player", EntityArgument.player())
                            .then(argument("amount", LongArgumentType.longArg(1))
                                    .executes(c -> {
                                        ServerPlayer target = EntityArgument.getPlayer(c, "player");
                                        long amount = LongArgumentType.getLong(c, "amount");
                                        // The fund is read before the change so the audit line can
                                        // record the previous and new values.
                                        long before = market.serverFund();
                                        String executor = executorIdentity(c.getSource());
                                        // A false return means nothing was paid, and the handler
                                        // exits before the audit and notifications, so failed
                                        // payouts leave no audit line.
                                        if (!market.payFromServerFund(target.getUUID(), target.getName().getString(), amount, executor)) {
                                            return failure(c.getSource(), "Payment failed: insufficient server funds or recipient balance overflow.");
                                        }
                                        // The audit target is the recipient's UUID string, while
                                        // add and remove record the fixed label server-fund.
                                        auditFund(c.getSource(), "PAY", target.getStringUUID(), amount, before, market.serverFund());
                                        // Passing true lets operators see the payout as well as
                                        // the caller.
                                        c.getSource().sendSuccess(() -> Component.literal("Paid " + target.getName().getString() + " " + market.money(amount)
                                                + " from the server fund. Remaining: " + market.shortMoney(market.serverFund())), true);
                                        target.sendSystemMessage(Component.literal("The server fund paid you " + market.money(amount) + "."));
                                        return 1;
                                    }))));
            serverFund.then(literal("add")
                    .requires(s -> isOwner(s, market.config()))
                    .then(argument("amount", LongArgumentType.longArg(1))
                            .executes(c -> {
                                long amount = LongArgumentType.getLong(c, "amount");
                                long before = market.serverFund();
                                // Overflow is the only failure this branch reports; the service
                                // returns false and the fund is left as it was.
                                if (!market.adjustServerFund(amount, executorIdentity(c.getSource()))) {
                                    return failure(c.getSource(), "Fund adjustment failed: balance overflow.");
                                }
                                auditFund(c.getSource(), "ADD", "server-fund", amount, before, market.serverFund());
                                c.getSource().sendSuccess(() -> Component.literal("Server fund: " + market.shortMoney(market.serverFund())), true);
                                return 1;
                            })));
            serverFund.then(literal("remove")
                    .requires(s -> isOwner(s, market.config()))
                    .then(argument("amount", LongArgumentType.longArg(1))
                            .executes(c -> {
                                long amount = LongArgumentType.getLong(c, "amount");
                                long before = market.serverFund();
                                // Removal reuses adjustServerFund with a negated amount; since
                                // longArg(1) requires at least 1, the delta passed is always
                                // negative, for example 250 becomes -250.
                                if (!market.adjustServerFund(-amount, executorIdentity(c.getSource()))) {
                                    return failure(c.getSource(), "Fund adjustment failed: amount exceeds the fund.");
                                }
                                auditFund(c.getSource(), "REMOVE", "server-fund", amount, before, market.serverFund());
                                c.getSource().sendSuccess(() -> Component.literal("Server fund: " + market.shortMoney(market.serverFund())), true);
                                return 1;
                            })));
            // Lists up to the ten newest fund entries the service returns, one chat line each, and
            // returns how many were shown, or 0 with a failure message when there are none.
            serverFund.then(literal("history")
                    .requires(s -> isOwner(s, market.config()))
                    .executes(c -> {
                        List<JsonObject> entries = market.serverFundHistory(10);
                        if (entries.isEmpty()) {
                            return failure(c.getSource(), "No server-fund transactions have been recorded.");
                        }
                        c.getSource().sendSuccess(() -> Component.literal("Latest server-fund transactions:"), false);
                        for (JsonObject entry : entries) {
                            // The loop variable is effectively final, so each message lambda
                            // captures its own entry.
                            c.getSource().sendSuccess(() -> Component.literal(formatFundHistory(entry)), false);
                        }
                        return entries.size();
                    }));
            dispatcher.register(serverFund);

            // Rejects self-payment before calling transfer; transfer returns false on insufficient
            // funds or recipient overflow, and in each failure case the command returns 0.
            dispatcher.register(literal("pay")
                    .then(argument("player", EntityArgument.player())
                            .then(argument("amount", LongArgumentType.longArg(1))
                                    .executes(c -> {
                                        ServerPlayer from = c.getSource().getPlayerOrException();
                                        ServerPlayer to = EntityArgument.getPlayer(c, "player");
                                        long amount = LongArgumentType.getLong(c, "amount");
                                        if (from.getUUID().equals(to.getUUID())) { from.sendSystemMessage(Component.literal("You cannot pay yourself.")); return 0; }
                                        // Both display names are passed along with the UUIDs, so
                                        // the service has names to use for the transaction.
                                        if (!market.transfer(from.getUUID(), to.getUUID(), amount, from.getName().getString(), to.getName().getString())) {
                                            from.sendSystemMessage(Component.literal("Payment failed: insufficient funds or recipient balance overflow.")); return 0;
                                        }
                                        from.sendSystemMessage(Component.literal("Paid "+to.getName().getString()+" "+market.money(amount)));
                                        to.sendSystemMessage(Component.literal(from.getName().getString()+" paid you "+market.money(amount)));
                                        return 1;
                                    }))));

            // Same checks and transfer call as /pay; only the wording of the replies differs.
            dispatcher.register(literal("donate")
                    .then(argument("player", EntityArgument.player())
                            .then(argument("amount", LongArgumentType.longArg(1))
                                    .executes(c -> {
                                        ServerPlayer from = c.getSource().getPlayerOrException();
                                        ServerPlayer to = EntityArgument.getPlayer(c, "player");
                                        long amount = LongArgumentType.getLong(c, "amount");
                                        if (from.getUUID().equals(to.getUUID())) { from.sendSystemMessage(Component.literal("You cannot donate to yourself.")); return 0; }
                                        if (!market.transfer(from.getUUID(), to.getUUID(), amount, from.getName().getString(), to.getName().getString())) {
                                            from.sendSystemMessage(Component.literal("Donation failed: insufficient funds or recipient balance overflow.")); return 0;
                                        }
                                        from.sendSystemMessage(Component.literal("Donated "+market.money(amount)+" to "+to.getName().getString()));
                                        to.sendSystemMessage(Component.literal(from.getName().getString()+" donated "+market.money(amount)+" to you"));
                                        return 1;
                                    }))));

            // Loads a new config first and applies it only if loading succeeds; a ConfigException
            // skips reloadConfig and scanRegistry, leaving the running configuration as it was.
            dispatcher.register(literal("bravonix")
                    .then(literal("reload").requires(s -> isOwner(s, market.config()))
                            .executes(c -> {
                                try {
                                    MarketConfig reloaded = store.loadConfig();
                                    market.reloadConfig(reloaded);
                                    // Rescanned after the new config is applied, so the scan works
                                    // from the updated settings.
                                    market.scanRegistry();
                                    c.getSource().sendSuccess(() -> Component.literal("BravoNix configuration reloaded."), false);
                                    return 1;
                                } catch (DataStore.ConfigException e) {
                                    c.getSource().sendFailure(Component.literal("Reload rejected; previous configuration remains active: " + e.getMessage()));
                                    return 0;
                                }
                            })));

            // Owner-only player balance administration under a hidden command name.
            LiteralArgumentBuilder<CommandSourceStack> secret = literal("vaultgrant")
                    .requires(s -> isOwner(s, market.config()));
            // The admin subtree is attached in a separate method to keep this callback shorter; it
            // registers the root passed in.
            registerAdminTree(dispatcher, secret);
        });

        // Reports the number of fixed-price entries from the config loaded at startup.
        LOGGER.info("BravoNix loaded with {} fixed-price items", config.prices.size());
    }

    /**
     * Builds completion suggestions from the shop's item ids, keeping only ids that have a price
     * entry whose buy price (when buying) or sell price (when selling) is above zero.
     */
    private static CompletableFuture<Suggestions> suggestShopItems(MarketService market, boolean buying,
            SuggestionsBuilder builder) {
        Stream<Identifier> ids = market.shopItemIds("").stream()
                .filter(id -> market.price(id).map(p -> buying ? p.shopBuyPrice > 0 : p.shopSellPrice > 0).orElse(false))
                .map(Identifier::tryParse)
                .filter(Objects::nonNull);
        return SharedSuggestionProvider.suggestResource(ids, builder);
    }

    /**
     * Sends the service's message to the caller only, with no operator broadcast, and always
     * reports success with 1 because failure is conveyed in the text.
     */
    private static int privateTransactionResult(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    /**
     * Registers money add, set and remove and a status check under the given root. Each change
     * reads the balance first, applies it, writes an audit line when the config allows, then
     * replies with the new balance.
     */
    private void registerAdminTree(CommandDispatcher<CommandSourceStack> dispatcher,
            LiteralArgumentBuilder<CommandSourceStack> root) {
        dispatcher.register(root
                .then(literal("money")
                        .then(literal("add").then(argument("player", EntityArgument.player())
                                .then(argument("amount", LongArgumentType.longArg(1))
                                        .executes(c -> {
                                            ServerPlayer target = EntityArgument.getPlayer(c, "player");
                                            long amount = LongArgumentType.getLong(c, "amount");
                                            long before = market.balance(target.getUUID());
                                            // tryDeposit returns false when the sum would
                                            // overflow; the handler then fails with 0 and writes
                                            // no audit line.
                                            if (!market.tryDeposit(target.getUUID(), amount)) return failure(c.getSource(), "Balance overflow.");
                                            audit(c.getSource(), "ADD", target, amount, before, market.balance(target.getUUID()));
                                            return success(c.getSource(), target, amount);
                                        }))))
                        .then(literal("set").then(argument("player", EntityArgument.player())
                                .then(argument("amount", LongArgumentType.longArg(0))
                                        .executes(c -> {
                                            ServerPlayer target = EntityArgument.getPlayer(c, "player");
                                            long amount = LongArgumentType.getLong(c, "amount");
                                            long before = market.balance(target.getUUID());
                                            // No success check is made here, and the audit records
                                            // the requested amount as the new value.
                                            market.setBalance(target.getUUID(), amount);
                                            audit(c.getSource(), "SET", target, amount, before, amount);
                                            return success(c.getSource(), target, amount);
                                        }))))
                        .then(literal("remove").then(argument("player", EntityArgument.player())
                                .then(argument("amount", LongArgumentType.longArg(1))
                                        .executes(c -> {
                                            ServerPlayer target = EntityArgument.getPlayer(c, "player");
                                            long amount = LongArgumentType.getLong(c, "amount");
                                            long before = market.balance(target.getUUID());
                                            // A false return leaves the balance as it was and
                                            // sends the failure before any audit, for example
                                            // removing 500 from a balance of 200.
                                            if (!market.withdraw(target.getUUID(), amount)) return failure(c.getSource(), "Amount exceeds the target balance.");
                                            audit(c.getSource(), "REMOVE", target, amount, before, market.balance(target.getUUID()));
                                            return success(c.getSource(), target, amount);
                                        })))))
                        .then(literal("status")
                                .executes(c -> {
                                    c.getSource().sendSuccess(() -> Component.literal("BravoNix owner authorization: active"), false);
                                    return 1;
                                })));
    }

    // Players need owner permission and a listed UUID; otherwise only the server console qualifies.
    private boolean isOwner(CommandSourceStack source, MarketConfig config) {
        // Both paths need owner permission first; this is checked before the listed-UUID test and
        // before the console test.
        if (!Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) return false;
        if (source.isPlayer()) return config.ownerUuids.contains(source.getPlayer().getStringUUID());
        // A non-player source qualifies only with no entity attached and the text name Server.
        return source.getEntity() == null && "Server".equals(source.getTextName());
    }

    /**
     * Reports the target's balance as read after the change; the amount parameter does not appear
     * in the message.
     */
    private int success(CommandSourceStack source, ServerPlayer target, long amount) {
        source.sendSuccess(() -> Component.literal("Balance for " + target.getName().getString() + ": "
                + market.shortMoney(market.balance(target.getUUID()))), false);
        return 1;
    }

    /**
     * Sends a red failure reply and returns 0, which Brigadier treats as a command that produced
     * no result.
     */
    private int failure(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }

    /**
     * Writes one audit line per player balance change. Unlike auditFund, it is skipped entirely
     * when the config turns auditing off.
     */
    private void audit(CommandSourceStack source, String action, ServerPlayer target, long amount,
            long previous, long current) {
        if (!market.config().auditAdminTransactions) return;
        // Line layout: an ISO-8601 instant, then executor, target UUID, action, amount, previous
        // and new; for example a 50 deposit on 100 logs amount=50 previous=100 new=150.
        store.audit(Instant.now() + " executor=" + source.getTextName()
                + " target=" + target.getStringUUID() + " action=" + action
                + " amount=" + amount + " previous=" + previous + " new=" + current);
    }

    /**
     * Players are shown as name followed by their UUID in parentheses, such as <name>(<uuid>), so
     * renamed players can still be traced; other sources give their text name alone.
     */
    private String executorIdentity(CommandSourceStack source) {
        return source.isPlayer()
                ? source.getTextName() + "(" + source.getPlayer().getStringUUID() + ")"
                : source.getTextName();
    }

    /**
     * Writes fund audit lines no matter the auditAdminTransactions setting, with the action
     * prefixed SERVER_FUND_, for example SERVER_FUND_PAY.
     */
    private void auditFund(CommandSourceStack source, String action, String target,
            long amount, long previous, long current) {
        store.audit(Instant.now() + " executor=" + executorIdentity(source)
                + " target=" + target + " action=SERVER_FUND_" + action
                + " amount=" + amount + " previous=" + previous + " new=" + current);
    }

    /**
     * Turns one stored fund entry into a chat line. Sale entries show the collected tax; every
     * other type shows a signed amount, an optional recipient, the executor and the fund
     * afterwards.
     */
    private String formatFundHistory(JsonObject entry) {
        String type = entry.get("type").getAsString();
        // An entry without a timestamp uses 0, so it prints as the epoch start in the server's
        // local time zone.
        long timestamp = entry.has("timestamp") ? entry.get("timestamp").getAsLong() : 0L;
        // A formatter is built on each call and uses the server's default zone, so the printed
        // times depend on the host's zone setting.
        String when = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(timestamp));
        // Sale entries must carry tax and serverFundBalance fields; the other branch reads amount
        // and fundAfter instead.
        if (type.equals("market_sale")) {
            return when + " +" + market.money(entry.get("tax").getAsLong()) + " tax from listing sale; fund " + market.shortMoney(entry.get("serverFundBalance").getAsLong());
        }
        String actor = entry.has("executor") ? entry.get("executor").getAsString() : "unknown";
        // Only server_fund_add gets a plus sign; every other non-sale type, including payouts and
        // removals, is shown as a deduction, for example -250 to <name> by Server.
        String sign = type.equals("server_fund_add") ? "+" : "-";
        // The recipient is shown only when the entry stores recipientName, which applies to
        // payouts; add and remove entries end after the executor.
        String target = entry.has("recipientName") ? " to " + entry.get("recipientName").getAsString() : "";
        return when + " " + sign + market.money(entry.get("amount").getAsLong()) + target + " by " + actor
                + "; fund " + market.shortMoney(entry.get("fundAfter").getAsLong());
    }
}
