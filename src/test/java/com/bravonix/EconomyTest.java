/*
 * Drives a test server through chat commands and checks the economy's data files, balances,
 * payments and money formatting. Each test starts the server, joins players by name and reads
 * their newest message with last. Every player begins at 5,000, shown as "$5K" because shortMoney
 * drops a zero tenth.
 */
package com.bravonix;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EconomyTest extends ServerTest {
    @Test
    void startWritesTheLayoutAndListsUnpricedItems() throws Exception {
        start();
        for (String name : new String[] {"economy.json", "settings.json", "owners.json", "categories.json", "prices/weapons.json",
                "prices/ammo.json", "prices/food.json", "prices/building.json", "prices/enderite.json", "prices/vehicles.json",
                "prices/explosives.json", "prices/rare_items.json", "prices/misc.json", "data/balances.json", "data/listings.json"}) {
            assertTrue(Files.exists(file(name)), name);
        }
        // scanRegistry lists here each registry id that has no price entry, except air. With the
        // plain config, diamond is unpriced and so appears here, while totem_of_undying must have
        // an entry to stay out.
        String unconfigured = Files.readString(file("unconfigured.json"));
        assertTrue(unconfigured.contains("\"item\": \"minecraft:diamond\""));
        assertTrue(unconfigured.contains("\"enabled\": false") && unconfigured.contains("\"category\": \"Misc\""));
        assertFalse(unconfigured.contains("minecraft:air") || unconfigured.contains("minecraft:totem_of_undying"));
    }

    @Test
    void joiningPlayersGetTheStartingBalance() throws Exception {
        start();
        ServerPlayer steve = join("Steve");
        join("Alex");
        run("Steve /balance");
        assertEquals("Balance: $5K", last(steve));
        run("Steve /balance Alex");
        assertEquals("Alex balance: $5K", last(steve));
    }

    @Test
    void payAndDonateMoveMoneyAndRefuseSelfAndShortPayments() throws Exception {
        start();
        ServerPlayer steve = join("Steve");
        ServerPlayer alex = join("Alex");
        run("Steve /pay Alex 1234");
        assertEquals("Paid Alex $1,234", last(steve));
        assertEquals("Steve paid you $1,234", last(alex));
        run("Steve /donate Alex 66");
        assertEquals("Donated $66 to Alex", last(steve));
        // Only the donate refusal is checked, because last returns only the newest message.
        run("Steve /pay Steve 1", "Steve /donate Steve 1");
        assertEquals("You cannot donate to yourself.", last(steve));
        // Steve is down to 3,700 after paying 1,234 and donating 66, so 3,701 is one short. Alex
        // holds 5,000 + 1,234 + 66 = 6,300, shown as $6.3K.
        run("Steve /pay Alex 3701");
        assertEquals("Payment failed: insufficient funds or recipient balance overflow.", last(steve));
        run("Steve /balance", "Alex /balance");
        assertEquals("Balance: $3.7K", last(steve));
        assertEquals("Balance: $6.3K", last(alex));
    }

    @Test
    void balancesListingsAndFundSurviveARestart() throws Exception {
        startPriced();
        join("Steve");
        join("Alex");
        // Steve ends at 4,900 after the payment, with the two diamonds in a listing and 50 in the
        // fund; all three must come back after the restart.
        run("give Steve diamond 2", "Steve /pay Alex 100", "Steve /market sell 2", "/serverfund add 50");
        restart();
        ServerPlayer steve = join("Steve");
        run("Steve /balance", "Steve /serverfund");
        // The balance reply is the first message Steve gets after rejoining.
        assertEquals("Balance: $4.9K", steve.messages.get(0));
        assertEquals("Server fund: $50", last(steve));
        run("Steve /market mine");
        assertEquals("minecraft:diamond", name(slot(steve, 0)));
    }

    @Test
    void aBrokenDataFileIsReadFromItsBackup() throws Exception {
        start();
        join("Steve");
        join("Alex");
        run("Steve /pay Alex 100");
        server.stop();
        // The balance file is corrupted while the server is down, yet the 4,900 left after the
        // payment must still be read back.
        Files.writeString(file("data/balances.json"), "{ broken");
        start();
        ServerPlayer steve = join("Steve");
        run("Steve /balance");
        assertEquals("Balance: $4.9K", last(steve));
    }

    @Test
    void moneyIsShortenedAndGroupedAndNeverOverflows() throws Exception {
        write("owners.json", "{\"owners\": [\"5627dd98-e6be-3c21-b8a8-e92344183641\"]}");
        start();
        ServerPlayer steve = join("Steve");
        join("Alex");
        run("op Steve");
        // Worked shortMoney cases: 17,500 is 175 tenths of a thousand, giving "$17.5K". 1,234,567
        // steps up to millions and is cut to 12 tenths, giving "$1.2M". 5,000,000,000 steps up to
        // billions with 50 tenths, and the zero tenth is dropped.
        for (String[] shown : new String[][] {{"999", "$999"}, {"17500", "$17.5K"}, {"1234567", "$1.2M"}, {"5000000000", "$5B"}}) {
            run("Steve /vaultgrant money set Steve " + shown[0], "Steve /balance");
            assertEquals("Balance: " + shown[1], last(steve));
        }
        // With Alex at Long.MAX_VALUE, even one more unit overflows, so both the payment and the
        // add are refused. A second add to a fund already at Long.MAX_VALUE is refused the same
        // way.
        run("Steve /vaultgrant money set Alex " + Long.MAX_VALUE, "Steve /pay Alex 1");
        assertEquals("Payment failed: insufficient funds or recipient balance overflow.", last(steve));
        run("Steve /vaultgrant money add Alex 1");
        assertEquals("Balance overflow.", last(steve));
        run("Steve /serverfund add " + Long.MAX_VALUE, "Steve /serverfund add 1");
        assertEquals("Fund adjustment failed: balance overflow.", last(steve));
        // Steve's 5,000,000,000 from the last loop round is untouched by the refused payment.
        run("Steve /balance");
        assertEquals("Balance: $5B", last(steve));
    }
}
