package com.dalvato.sync.client.engine.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The sync mode rules over the SyncML alert codes 200 to 210.
 */
public class SyncModeTest {

    private static String modes(boolean slow, boolean export, boolean imports) {
        return (slow ? "slow " : "") + (export ? "export " : "") + (imports ? "import" : "");
    }

    @Test
    public void slowExportAndImportModes() {
        String[] expected = {
            "",                 // 200 two-way
            "slow ",            // 201 slow sync
            "export ",          // 202 one-way from client
            "slow export ",     // 203 refresh from client
            "import",           // 204 one-way from server
            "slow import",      // 205 refresh from server
            "",                 // 206 two-way by server
            "export ",          // 207 one-way from client by server
            "slow export ",     // 208 refresh from client by server
            "import",           // 209 one-way from server by server
            "slow import"};     // 210 refresh from server by server
        for (int mode = 200; mode <= 210; mode++) {
            assertEquals("mode " + mode, expected[mode - 200], modes(PARSERENUM.SyncMode.isSlowMode(mode),
                    PARSERENUM.SyncMode.isExportMode(mode), PARSERENUM.SyncMode.isImportMode(mode)));
        }
        assertEquals("", modes(PARSERENUM.SyncMode.isSlowMode(2001), PARSERENUM.SyncMode.isExportMode(2001),
                PARSERENUM.SyncMode.isImportMode(2001)));
    }

    @Test
    public void toSlowSyncKeepsTheDirection() {
        int[] expected = {201, 201, 203, 203, 205, 205, 201, 208, 208, 210, 210};
        for (int mode = 200; mode <= 210; mode++) {
            assertEquals("mode " + mode, expected[mode - 200], PARSERENUM.SyncMode.toSlowSync(mode));
        }
        assertEquals(225, PARSERENUM.SyncMode.toSlowSync(225));
    }
}
