package xyz.peltaza.opgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinProxy;

/** Loads the file-backed OpGate in the stand-in proxy and types the lines a user would. */
class OpGateTest {
    /**
     * One valid entry mapping a fixed UUID to bob, who never joins, so he counts only as a stored
     * OP.
     */
    private static final String BOB = "00000000-0000-0000-0000-000000000001=bob\n";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * A field rather than a parameter, so every start call in one test reuses the same folder and
     * sees the file written between them.
     */
    @TempDir
    Path plugins;
    private StandinProxy proxy;

    /** Starts the proxy afresh, as a restart would. */
    @BeforeEach
    void start() {
        System.setOut(new PrintStream(out, true));
        out.reset();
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

    private Path opsFile() {
        return plugins.resolve("opgate/ops.properties");
    }

    private void writeOps(String text) throws IOException {
        Files.createDirectories(opsFile().getParent());
        Files.writeString(opsFile(), text);
    }

    private static String offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void loadReadsTheFileSkippingBadKeys() throws IOException {
        writeOps(BOB + "not-a-uuid=Bad\n");
        start();
        assertTrue(out.toString().contains("Ignoring invalid OpGate OP UUID"));
        assertTrue(out.toString().contains("OpGate v4.0.0 loaded with 1 permanent OP(s)."));
        assertEquals("OpGate OPs: bob\n", type("opgate list"));
    }

    @Test
    void addopStoresAnOnlinePlayer() throws IOException {
        // addop finds steve ignoring case but stores the username Steve; a player who is offline
        // cannot be added at all.
        assertEquals("""
                Steve is now a permanent OpGate OP.
                Steve was already an OpGate OP.
                Player not found. They need to be online the first time you add them.
                Usage: /opgate addop <player>
                """, type("join Steve", "opgate addop steve", "opgate addop Steve", "opgate addop Nobody", "opgate addop"));
        assertTrue(Files.readString(opsFile()).contains(offlineUuid("Steve") + "=Steve"));
    }

    @Test
    void removeopFindsTheStoredNameElseTheOnlinePlayer() throws IOException {
        writeOps(BOB + offlineUuid("Alex") + "=OldAlex\n");
        start();
        // BOB matches the stored bob ignoring case. Alex is online and stored as OldAlex, so his
        // entry is found through his UUID and the reply uses the stored name.
        assertEquals("""
                bob is no longer an OpGate OP.
                OldAlex is no longer an OpGate OP.
                Nobody is not an OpGate OP.
                Usage: /opgate removeop <player>
                No OpGate OPs.
                """, type("opgate removeop BOB", "join Alex", "opgate removeop Alex", "opgate removeop Nobody",
                "opgate removeop", "opgate list"));
        assertFalse(Files.readString(opsFile()).contains("="));
    }

    @Test
    void listSortsOnlineAndStoredNames() throws IOException {
        writeOps(BOB + offlineUuid("Alex") + "=OldAlex\n");
        start();
        type("join Alex", "join Carl", "opgate addop Carl", "quit Carl");
        // Online Alex is listed by his current name rather than OldAlex, Carl stays after quitting
        // because he is stored, and the order ignores case.
        assertEquals("OpGate OPs: Alex, bob, Carl\n", type("opgate list"));
    }

    @Test
    void reloadDropsEntriesNotOnDisk() throws IOException {
        type("join Steve", "opgate addop Steve");
        writeOps(BOB);
        // Reload replaces the OPs in memory with the file, so Steve, added but overwritten on
        // disk, is gone.
        assertEquals("Reloaded OpGate OPs from disk.\nOpGate OPs: bob\n", type("opgate reload", "opgate list"));
    }

    @Test
    void tabCompletesForThoseWhoMayManageOps() {
        // The console gets every subcommand and RE matches two ignoring case. addop a offers
        // online names starting with a in either case, and Bob, who may not manage OPs, gets an
        // empty line.
        assertEquals("""
                addop, removeop, list, reload
                removeop, reload
                alex, Amy
                
                """, type("join alex", "join Amy", "join Bob", "tab opgate ", "tab opgate RE", "tab opgate addop a",
                "Bob tab opgate "));
    }

    @Test
    void adminsOpHoldersAndStoredOpsMayManageOps() {
        type("join Ann opgate.admin", "join Oz opgate.op", "join Sam", "join Bob", "opgate addop Sam");
        String usage = "Usage: /opgate addop <player>, /opgate removeop <player>, /opgate list, /opgate reload\n";
        assertEquals("""
                [Ann] OpGate OPs: Sam
                [Oz] OpGate OPs: Sam
                [Sam] OpGate OPs: Sam
                [Bob] No permission!
                """ + usage + usage, type("Ann /opgate list", "Oz /opgate list", "Sam /opgate list", "Bob /opgate list",
                "opgate", "opgate foo"));
    }

    @Test
    void gateOpensForStoredOpsAndOperatorsOn() throws IOException {
        writeOps(offlineUuid("Steve") + "=Steve\n");
        start();
        // Alex is turned back while Steve and Carl are merely online, and is let through only
        // after Steve has connected to main1; main2 then opens too.
        assertEquals("""
                [Alex] No Operators Online!
                Alex connected to lobby
                Steve connected to main1
                Alex connected to main1
                Carl connected to main2
                Alex connected to main2
                """, type("join Alex", "join Steve", "join Carl opgate.op opgate.bypass", "Alex /server MAIN1",
                "Alex /server lobby", "Steve /server main1", "Alex /server main1", "Carl /server main2",
                "Alex /server main2"));
    }

    @Test
    void reloadOnAnotherThreadKeepsTheGateOpen() throws Exception {
        writeOps(offlineUuid("Steve") + "=Steve\n");
        start();
        type("join Alex", "join Steve", "Steve /server main1");
        // Reloads run on a second thread while the main thread keeps connecting Alex. Since out is
        // not reset in the loop, any moment with Steve missing from the OPs would show a refusal.
        Thread reloads = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                proxy.type("opgate reload");
            }
        });
        reloads.start();
        while (reloads.isAlive()) {
            proxy.type("Alex /server main1");
        }
        assertFalse(out.toString().contains("No Operators Online!"));
    }
}
