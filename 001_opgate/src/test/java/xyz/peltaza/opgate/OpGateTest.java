package xyz.peltaza.opgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinProxy;

/** Loads the in-memory OpGate in the stand-in proxy and types the lines a user would. */
class OpGateTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandinProxy proxy;

    @BeforeEach
    void start(@TempDir Path plugins) {
        // Swapped before the plugin loads so its load log line lands in out, which the first test
        // reads without a reset.
        System.setOut(new PrintStream(out, true));
        proxy = new StandinProxy(plugins, "lobby", "main1", "main2");
        proxy.load(OpGate.class);
    }

    /** Types the lines and returns what they printed. */
    private String type(String... lines) {
        out.reset();
        for (String line : lines) {
            proxy.type(line);
        }
        return out.toString();
    }

    @Test
    void loadLogsAndRegistersTheCommand() {
        assertTrue(out.toString().contains("OpGate v3.0.0 loaded!"));
        assertEquals("No OpGate OPs.\n", type("opgate list"));
    }

    @Test
    void addopMakesAnOnlinePlayerAnOp() {
        // Steve and Alex hold no permissions, while Admin's opgate.admin lets him run the command;
        // once added, both reach gated servers.
        assertEquals("""
                Steve is now an OpGate OP!
                [Admin] Alex is now an OpGate OP!
                Steve connected to main1
                Alex connected to main2
                """, type("join Steve", "join Alex", "join Admin opgate.admin", "opgate addop Steve",
                "Admin /opgate addop Alex", "Steve /server main1", "Alex /server main2"));
        assertEquals("Player not found!\nUsage: /opgate addop <player>\n", type("opgate addop Nobody", "opgate addop"));
    }

    @Test
    void removeopTakesAnOnlinePlayerOff() {
        type("join Steve", "opgate addop Steve");
        // Taken off and alone online, Steve finds no one to open the gate, so his own connect to
        // main1 is refused.
        assertEquals("Steve is no longer an OpGate OP!\n[Steve] No Operators Online!\n",
                type("opgate removeop Steve", "Steve /server main1"));
        assertEquals("Player not found!\nUsage: /opgate removeop <player>\n", type("opgate removeop Nobody", "opgate removeop"));
    }

    @Test
    void listShowsTheOpsWhoAreOnline() {
        type("join Steve", "join Alex", "opgate addop Steve", "opgate addop Alex", "quit Alex");
        assertEquals("OpGate OPs: Steve, \n", type("opgate list"));
    }

    @Test
    void refusesPlayersWithoutAdminAndGivesUsage() {
        String usage = "Usage: /opgate addop/removeop/list <player>\n";
        // opgate.op alone does not grant the command, and a bare opgate and an unknown subcommand
        // both give the general usage.
        assertEquals("[Alex] No permission!\n" + usage + usage, type("join Alex opgate.op", "Alex /opgate list", "opgate", "opgate foo"));
    }

    @Test
    void gateDeniesGatedServersInAnyCaseWithNoOperatorOn() {
        // MAIN1 is gated too because the proxy matches server names ignoring case, while lobby
        // lets Alex through.
        assertEquals("[Alex] No Operators Online!\nAlex connected to lobby\n",
                type("join Alex", "Alex /server MAIN1", "Alex /server lobby"));
    }

    @Test
    void gateLetsOpsAndBypassThroughAndOpensWhenAnOperatorIsOn() {
        type("join Steve", "join Alex", "join Carl opgate.op opgate.bypass", "opgate addop Steve");
        assertEquals("""
                Steve connected to main1
                Alex connected to main1
                Carl connected to main2
                Alex connected to main2
                """, type("Steve /server main1", "Alex /server main1", "Carl /server main2", "Alex /server main2"));
    }
}
