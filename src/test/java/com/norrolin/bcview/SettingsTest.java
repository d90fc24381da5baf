/*
 * Checks that saved settings are read back on restart, that a hand-edited settings file is
 * rejected, and that an old last-checked date expires the install.
 */
package com.norrolin.bcview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

public class SettingsTest extends AppTestBase {

    static void edit(String from, String to) throws Exception {
        Path file = Config.getSettingsFile().toPath();
        // from is a regex, replaced everywhere in the file's text.
        Files.writeString(file, Files.readString(file).replaceAll(from, to));
    }

    @Test
    public void settingsFileIsReadBackGuardedByItsHashAndExpires() throws Exception {
        enable();
        restart();
        assertEquals(State.Enabled, Settings.getState());
        assertEquals("test-id", Settings.getId());
        assertEquals("secret", Settings.decodePassword());

        edit("id:test-id", "id:other-id");
        restart();
        assertEquals(State.Invalid, Settings.getState());

        // 15 days back is 15 × 24 × 3600 × 1000 = 1,296,000,000 ms.
        edit("lastCheckedDate:.*", "lastCheckedDate:" + Config.dateFormat.format(new Date(System.currentTimeMillis() - 15L * 24 * 3600 * 1000)));
        restart();
        assertEquals(State.Expired, Settings.getState());
    }
}
