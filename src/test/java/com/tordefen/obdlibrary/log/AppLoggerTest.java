package com.tordefen.obdlibrary.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheLogFileAndRotatesItPastItsSize() throws Exception {
        String dir = folder.getRoot().getAbsolutePath();
        // The file is limited to 300 bytes. Each line starts with the level letter and a tab and
        // ends with the message and a newline.
        AppLogger.init(RuntimeEnvironment.getApplication(), "", true, dir, "obd", ".log", 300);

        AppLogger.debug("Test", "first line %d", 1);
        String current = new String(Files.readAllBytes(new File(dir, "obd.log").toPath()));
        assertTrue(current, current.startsWith("D\t") && current.contains("\tfirst line 1\n"));

        // Ten lines push past 300 bytes. The old content moves to obd_1.log and obd.log starts
        // again without the first line.
        for (int i = 0; i < 10; i++) {
            AppLogger.warn("Test", "line %d", i);
        }
        String backup = new String(Files.readAllBytes(new File(dir, "obd_1.log").toPath()));
        current = new String(Files.readAllBytes(new File(dir, "obd.log").toPath()));
        assertTrue(backup, backup.contains("first line 1"));
        assertTrue(current, current.contains("W\t") && current.contains("line 9") && !current.contains("first line"));
        // The 100-byte margin allows the last line written before the size check.
        assertTrue(new File(dir, "obd.log").length() < 300 + 100);
    }

    @Test
    public void crashIsLoggedAndHandedOnOnceAfterASecondInit() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The static flag is cleared so this init installs the crash handler even when an earlier
        // test already ran init.
        ReflectionHelpers.setStaticField(AppLogger.class, "initialized", false);
        // This handler is set before init so that AppLogger hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            String dir = folder.getRoot().getAbsolutePath();
            AppLogger.init(RuntimeEnvironment.getApplication(), "", true, dir, "obd", ".log", 4096);
            // A second init must not wrap the handler again. Otherwise the crash would reach the
            // previous handler twice.
            AppLogger.init(RuntimeEnvironment.getApplication(), "", true, dir, "obd", ".log", 4096);

            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
