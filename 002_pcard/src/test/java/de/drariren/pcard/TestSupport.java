/*
 * Helpers shared by the card tests: building reader folders from the sample reader's files,
 * waiting on a condition, a PCardCaller that records each key store it is handed, and a Log4j
 * appender that collects formatted messages. readers names a fresh readers folder in a system
 * property. reader then fills a temporary folder and moves it in with one atomic move, so the
 * watched folder never holds a half-written reader. Tests see the effects through Caller and
 * LogLines while await polls them.
 */
package de.drariren.pcard;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Card reader folders for the stand-in, a recording caller, waiting, and the project's log lines.
 */
public final class TestSupport {

    /**
     * Relative to the working directory, so it resolves only when the tests run from a module
     * folder beside the one holding the sample reader.
     */
    private static final Path SAMPLE_READER = Paths.get("../stubs/readers/sample-reader");

    private TestSupport() {
    }

    /**
     * A readers folder in the given directory, watched by the stand-in from now on.
     */
    public static Path readers(Path dir) throws IOException {
        // createDirectories also accepts a folder that already exists. Setting the system property
        // replaces any earlier value, so within one JVM the folder made last is the one named.
        Path readers = Files.createDirectories(dir.resolve("readers"));
        System.setProperty("stubs.readers", readers.toString());
        return readers;
    }

    public static String sample(String file) throws IOException {
        return Files.readString(SAMPLE_READER.resolve(file));
    }

    /**
     * A reader with the sample's certificate files and the given reader and card properties (null:
     * none), put into the readers folder at once.
     */
    public static Path reader(Path readers, String name, String readerProperties, String cardProperties)
            throws IOException {
        // The staging folder sits beside readers, on the same file system, so the atomic move can
        // succeed, and it is not itself inside the watched folder. Its name is the given name plus
        // a random suffix.
        Path staging = Files.createTempDirectory(readers.getParent(), name);
        // The four certificate files are copied whatever properties are given.
        for (String certificate : List.of("auth.cer", "sign.cer", "ca.cer", "root.cer")) {
            Files.copy(SAMPLE_READER.resolve(certificate), staging.resolve(certificate));
        }
        if (readerProperties != null) {
            Files.writeString(staging.resolve("reader.properties"), readerProperties);
        }
        if (cardProperties != null) {
            Files.writeString(staging.resolve("card.properties"), cardProperties);
        }
        return Files.move(staging, readers.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds. fail throws, so the loop ends there with an
        // assertion error naming what was awaited. A condition that turns true after 120 ms is
        // seen on about the fourth check.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Records the aliases of the key store it is handed at each card event.
     */
    public static final class Caller implements PCardCaller {

        /**
         * Copy-on-write list and volatile key store, because onCardAdded can be called from
         * another thread than the test that reads them.
         */
        private final List<List<String>> calls = new CopyOnWriteArrayList<>();
        private volatile KeyStore keyStore;

        @Override
        public void onCardAdded(KeyStore keystore) {
            // The store is set before its aliases are recorded, so once lastAliases shows a call,
            // getKeyStore gives that store or a later one.
            keyStore = keystore;
            try {
                calls.add(Collections.list(keystore.aliases()));
            } catch (KeyStoreException ex) {
                // The overriding method declares no checked exception, so a KeyStoreException,
                // which an unloaded store throws, is rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public KeyStore getKeyStore() {
            return keyStore;
        }

        public int calls() {
            return calls.size();
        }

        public List<String> lastAliases() {
            // Null before the first call, which keeps "not called yet" apart from a call with a
            // store that has no aliases (an empty list).
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    /**
     * The messages logged through Log4j from now on.
     */
    public static final class LogLines extends AbstractAppender {

        private final List<String> lines = new CopyOnWriteArrayList<>();

        private LogLines() {
            // Named test, with no filter and no layout; exceptions from appending are ignored.
            super("test", null, null, true, Property.EMPTY_ARRAY);
        }

        public static LogLines capture() {
            LogLines appender = new LogLines();
            // The appender is started before it is added, because a Log4j appender that is not
            // started receives no events.
            appender.start();
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            // Added to the root logger's configuration at level ALL with no filter; updateLoggers
            // makes loggers that already exist pick up the change. Each capture adds another
            // appender that stays in place, so earlier instances keep collecting.
            context.getConfiguration().getRootLogger().addAppender(appender, Level.ALL, null);
            context.updateLoggers();
            return appender;
        }

        @Override
        public void append(LogEvent event) {
            // The formatted message is stored, so count matches whole messages exactly:
            // count("auth") counts only messages that are exactly auth, not lines that contain it.
            lines.add(event.getMessage().getFormattedMessage());
        }

        public long count(String line) {
            return lines.stream().filter(line::equals).count();
        }
    }
}
