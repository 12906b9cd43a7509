/*
 * Tests the owner-only economy commands and config reload on a server whose owners.json lists one
 * UUID. startOwned writes the config, starts the server and ops both players, and audit reads
 * owner-audit.log back afterwards. The checks show that owner subcommands are hidden from an
 * operator not on the list, that each successful change adds one audit line while refused ones add
 * none, and that a rejected reload leaves the earlier config running.
 */
package com.bravonix;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OwnerTest extends ServerTest {
    /** Steve is the owner; Alex is an operator too, but not in owners.json. */
    ServerPlayer steve;
    ServerPlayer alex;

    /**
     * A null prices leaves prices/misc.json unwritten; the files go in before start, and the
     * players join before the op commands name them.
     */
    void startOwned(String prices) throws Exception {
        write("owners.json", "{\"owners\": [\"5627DD98-E6BE-3C21-B8A8-E92344183641\"]}");
        if (prices != null) write("prices/misc.json", prices);
        start();
        steve = join("Steve");
        alex = join("Alex");
        run("op Steve", "op Alex");
    }

    List<String> audit() throws Exception { return Files.readAllLines(file("owner-audit.log")); }

    @Test
    void serverFundCommandsAreForOwnersAndAudited() throws Exception {
        startOwned(null);
        run("Steve /serverfund add 1000");
        assertEquals("Server fund: $1K", last(steve));
        run("Steve /serverfund pay Alex 300");
        assertEquals("Paid Alex $300 from the server fund. Remaining: $700", last(steve));
        assertEquals("The server fund paid you $300.", last(alex));
        run("Steve /serverfund remove 800");
        // 800 is more than the 700 left, so the fund stays at 700 and nothing is audited.
        assertEquals("Fund adjustment failed: amount exceeds the fund.", last(steve));
        run("Steve /serverfund remove 200", "Steve /serverfund history");
        // The last four messages: a header, then the three successful changes newest first.
        List<String> history = steve.messages.subList(steve.messages.size() - 4, steve.messages.size());
        assertEquals("Latest server-fund transactions:", history.get(0));
        assertTrue(history.get(1).endsWith(" -$200 by Steve(" + steve.getStringUUID() + "); fund $500"));
        assertTrue(history.get(2).endsWith(" -$300 to Alex by Steve(" + steve.getStringUUID() + "); fund $700"));
        // The same 1000 shows in full as +$1,000 here but as $1K for the fund.
        assertTrue(history.get(3).endsWith(" +$1,000 by Steve(" + steve.getStringUUID() + "); fund $1K"));
        run("Alex /serverfund pay Alex 1");
        // Alex fails the owner requirement, so the pay node is as if absent and dispatch stops at
        // that word.
        assertEquals("Unknown or incomplete command at 'pay'", last(alex));
        run("Alex tab /serverfund ", "Steve tab /serverfund ");
        assertEquals("Suggestions: ", last(alex));
        assertEquals("Suggestions: pay add remove history", last(steve));
        // A line without a player name runs from the console, which the audit logs as
        // executor=Server.
        run("Alex /serverfund", "/serverfund add 5");
        assertEquals("Server fund: $500", last(alex));
        List<String> audit = audit();
        // Add 1000, pay 300, remove 200 and the console add of 5; the refused remove and the
        // history query log nothing.
        assertEquals(4, audit.size());
        assertTrue(audit.get(1).contains(" target=" + alex.getStringUUID() + " action=SERVER_FUND_PAY amount=300 previous=1000 new=700"));
        assertTrue(audit.get(3).contains(" executor=Server target=server-fund action=SERVER_FUND_ADD amount=5"));
    }

    @Test
    void vaultgrantAdministersBalancesAndIsAuditedWhileAuditingIsOn() throws Exception {
        startOwned(null);
        // Alex starts with 5000, so adding 100 gives 5100, shown as $5.1K.
        run("Steve /vaultgrant money add Alex 100");
        assertEquals("Balance for Alex: $5.1K", last(steve));
        run("Steve /vaultgrant money set Alex 7", "Steve /vaultgrant money remove Alex 8");
        assertEquals("Amount exceeds the target balance.", last(steve));
        run("Steve /vaultgrant money remove Alex 7");
        assertEquals("Balance for Alex: $0", last(steve));
        run("Steve /vaultgrant status", "Alex /vaultgrant status");
        assertEquals("BravoNix owner authorization: active", last(steve));
        assertEquals("Unknown or incomplete command at 'vaultgrant'", last(alex));
        // Add, set and the remove of 7; the refused remove of 8 and the status checks log nothing.
        assertEquals(3, audit().size());
        assertTrue(audit().get(1).contains(" executor=Steve target=" + alex.getStringUUID() + " action=SET amount=7 previous=5100 new=7"));
        write("settings.json", "{\"auditOwnerCommands\": false}");
        run("Steve /bravonix reload", "Steve /vaultgrant money add Alex 1");
        assertEquals("Balance for Alex: $1", last(steve));
        // 0 + 1 still reaches Alex, but with auditing off the log stays at three lines.
        assertEquals(3, audit().size());
    }

    @Test
    void reloadAppliesAnEditedPriceFileAndKeepsTheOldConfigOnABrokenOne() throws Exception {
        startOwned(PRICES);
        write("prices/misc.json", "[{\"item\": \"minecraft:stone\", \"shopBuyPrice\": 5, \"enabled\": true}]");
        run("Steve /bravonix reload", "Steve /shop buy stone");
        assertEquals("Bought 1 minecraft:stone for $5.", last(steve));
        write("prices/misc.json", "[ broken");
        run("Steve /bravonix reload");
        assertTrue(last(steve).startsWith("Reload rejected; previous configuration remains active: "));
        run("Steve /shop buy stone");
        assertEquals("Bought 1 minecraft:stone for $5.", last(steve));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "prices/misc.json | [{\"item\": \"minecraft:stone\", \"shopBuyPrice\": -1}] | Prices cannot be negative for minecraft:stone",
            "prices/food.json | [{\"item\": \"minecraft:totem_of_undying\"}] | Duplicate price entry: minecraft:totem_of_undying",
            "prices/misc.json | [{\"item\": \"minecraft:stone\", \"category\": \"Tools\"}] | Unknown category 'Tools' for minecraft:stone",
            "owners.json | {\"owners\": [\"Steve\"]} | owners.json contains invalid UUID: Steve",
            "economy.json | {\"currencySymbol\": \"$\", \"currencyName\": \"Dollars\", \"playerMarketTaxPercent\": 100.5} | playerMarketTaxPercent must be between 0 and 100"})
    void reloadRejectsAnInvalidConfig(String file, String content, String reason) throws Exception {
        startOwned(null);
        write(file, content);
        // Steve may still reload after the owners.json row, since the rejected list never replaced
        // the one in force.
        run("Steve /bravonix reload");
        assertEquals("Reload rejected; previous configuration remains active: " + reason, last(steve));
    }
}
