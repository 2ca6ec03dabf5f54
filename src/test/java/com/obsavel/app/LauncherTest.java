/*
 * Runs Launcher on temporary calls files and checks its printed "> line" and "< reply" pairs. play
 * writes the lines to a file, names it through the calls property, captures stdout, and afterwards
 * restores stdout, clears the property and deletes the file. Answer lines are queued before the
 * call that opens a screen, and are used in the order the screens open. The tests cover picking a
 * ringtone and a contact phone, answering a permission dialog with a grant and the audio
 * permission dialog with a denial, and a bad argument type that comes back as an error without
 * stopping the run.
 */
package com.obsavel.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** The README's start, played from a calls file: the system's screens answered from its lines, a call that throws. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Runs the launcher on a calls file of these lines and gives what it printed. */
    private static String play(String... lines) throws Exception {
        Path calls = Files.createTempFile("calls", ".txt");
        Files.write(calls, Arrays.asList(lines));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Launcher reads the file path from this property, so it must be set before run is called.
        System.setProperty("calls", calls.toString());
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new Launcher().run();
        } finally {
            System.setOut(out);
            System.clearProperty("calls");
            Files.delete(calls);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void aRingtoneAndAContactPhoneArePicked() throws Exception {
        String printed = play(
            "yy_contacts insertContact {\"contact\": {\"phones\": [{\"number\": \" 555-0100 \"}]}, \"account\": {\"type\": \"local\", \"name\": \"me\"}}",
            "answer picked content://media/internal/audio/media/2",
            "yy_ringtone pickRingtone {\"type\": \"ringtone\"}",
            "answer picked content://com.android.contacts/data/phones/3",
            "yy_contact pickContactPhone");

        assertTrue(printed, printed.contains("pickRingtone {\"type\": \"ringtone\"}\n< value content://media/internal/audio/media/2\n"));
        // The phone was stored as " 555-0100 " and comes back trimmed.
        assertTrue(printed, printed.contains("> yy_contact pickContactPhone\n< value 555-0100\n"));
    }

    @Test
    public void aPermissionAndTheAudioPermissionAreRequestedAndAnswered() throws Exception {
        String printed = play(
            "answer granted",
            "yy_permission request {\"permissions\": [\"android.permission.CAMERA\"]}",
            "answer denied",
            "yy_audio_permission requestPermission {\"requestIfMissing\": true}",
            "yy_permission check {\"permission\": \"android.permission.CAMERA\"}");

        assertTrue(printed, printed.contains("[\"android.permission.CAMERA\"]}\n< value {android.permission.CAMERA=true}\n"));
        // The denial gives false, because requestIfMissing asked and the dialog refused.
        assertTrue(printed, printed.contains("{\"requestIfMissing\": true}\n< value false\n"));
        // check reads the grant still held from the first dialog.
        assertTrue(printed, printed.contains("{\"permission\": \"android.permission.CAMERA\"}\n< value true\n"));
    }

    @Test
    public void aCallWithAWrongArgumentTypeIsAnsweredAsAnErrorAndTheRunGoesOn() throws Exception {
        String printed = play(
            "yy_location captureMapSnapshot {\"latitude\": 39.915119, \"longitude\": 116.403963}",
            "yy_location isDenied");

        assertTrue(printed, printed.contains("< error error: class java.lang.Double cannot be cast to class java.lang.String"));
        // The next call still runs and is answered, which shows the run went on after the error.
        assertTrue(printed, printed.contains("> yy_location isDenied\n< value false\n"));
    }
}
