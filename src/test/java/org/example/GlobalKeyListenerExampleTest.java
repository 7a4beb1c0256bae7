package org.example;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jnativehook.GlobalScreen;
import org.jnativehook.keyboard.NativeKeyAdapter;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.mouse.NativeMouseAdapter;
import org.jnativehook.mouse.NativeMouseEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joins a real GlobalKeyListenerExample to the native hook as main does, presses keys and buttons
 * with a Robot and records what the program sends back with a second listener on the hook. Needs
 * a display with the XTEST and RECORD extensions.
 */
class GlobalKeyListenerExampleTest {
    static final Path CONFIG = Path.of("BedwarsHelperConfig.txt");
    // Key presses as "+Name", releases as "-Name", mouse buttons as "b+N" and "b-N".
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    static volatile Point lastPress;
    static Robot robot;
    GlobalKeyListenerExample program;

    // The hook stays until the JVM ends: unregisterNativeHook ends this JVM with status 1 on X11.
    @BeforeAll
    static void registerHook() throws Exception {
        Logger.getLogger(GlobalScreen.class.getPackage().getName()).setLevel(Level.WARNING);
        robot = new Robot();
        GlobalScreen.registerNativeHook();
        GlobalScreen.addNativeKeyListener(new NativeKeyAdapter() {
            public void nativeKeyPressed(NativeKeyEvent e) {
                seen.add("+" + NativeKeyEvent.getKeyText(e.getKeyCode()));
            }

            public void nativeKeyReleased(NativeKeyEvent e) {
                seen.add("-" + NativeKeyEvent.getKeyText(e.getKeyCode()));
            }
        });
        GlobalScreen.addNativeMouseListener(new NativeMouseAdapter() {
            public void nativeMousePressed(NativeMouseEvent e) {
                lastPress = e.getPoint();
                seen.add("b+" + e.getButton());
            }

            public void nativeMouseReleased(NativeMouseEvent e) {
                seen.add("b-" + e.getButton());
            }
        });
    }

    /** Writes the config file, then adds a new program to the hook as main does. */
    void start(String... config) throws Exception {
        Files.write(CONFIG, List.of(config));
        program = new GlobalKeyListenerExample();
        GlobalScreen.addNativeKeyListener(program);
        GlobalScreen.addNativeMouseListener(program);
    }

    @AfterEach
    void stop() {
        GlobalScreen.removeNativeKeyListener(program);
        GlobalScreen.removeNativeMouseListener(program);
        // Lets go of what a failed test may still hold, so that it does not spill into the next.
        for (int key : new int[] {VK_R, VK_F, VK_S, VK_D}) {
            robot.keyRelease(key);
        }
        robot.mouseRelease(BUTTON2_DOWN_MASK | BUTTON3_DOWN_MASK);
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    static int indexOf(String event, int from) {
        synchronized (seen) {
            int i = seen.subList(from, seen.size()).indexOf(event);
            return i < 0 ? -1 : from + i;
        }
    }

    /**
     * Runs the input and returns what the hook passed on after its echo: the program has handled
     * the echo before the recorder sees it, and a tap of F12, which no binding uses, marks the end
     * of what it sent.
     */
    static List<String> send(Runnable input, String echo) throws InterruptedException {
        int from = seen.size();
        input.run();
        assertTrue(waitFor(() -> indexOf(echo, from) >= 0), echo + " never arrived");
        int at = indexOf(echo, from);
        robot.keyPress(VK_F12);
        robot.keyRelease(VK_F12);
        assertTrue(waitFor(() -> indexOf("-F12", at) >= 0), "the mark never arrived");
        synchronized (seen) {
            return new ArrayList<>(seen.subList(at + 1, indexOf("+F12", at)));
        }
    }

    /** Returns how many F5 presses the program sent in answer to the input. */
    static int f5(Runnable input, String echo) throws InterruptedException {
        return Collections.frequency(send(input, echo), "+F5");
    }

    @Test
    void startWritesTheDefaultsAndQuitsOnEscapeWithSpace(@TempDir Path dir) throws Exception {
        Path work = Files.createDirectory(dir.resolve("work"));
        Path out = dir.resolve("out.txt");
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GlobalKeyListenerExample.class.getName())
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        try {
            List<String> defaults = List.of("changeViewBind = VC_R", "flyBind = VC_RIGHT", "QuitBind = VC_ESCAPE",
                    "second QuitBind = VC_SPACE", "fly mouseX = 1000", "fly mouseY = 340");
            assertTrue(waitFor(() -> {
                try {
                    return Files.readAllLines(work.resolve(CONFIG)).equals(defaults);
                } catch (Exception e) {
                    return false;
                }
            }), "the default config file was not written");
            assertTrue(child.isAlive(), "the program ended by itself");

            // The child's hook may not listen yet, so the keys are tapped again until it ends.
            for (long end = System.currentTimeMillis() + 10000; child.isAlive() && System.currentTimeMillis() < end; ) {
                robot.keyPress(VK_ESCAPE);
                robot.keyPress(VK_SPACE);
                robot.keyRelease(VK_SPACE);
                robot.keyRelease(VK_ESCAPE);
                child.waitFor(500, TimeUnit.MILLISECONDS);
            }
            assertFalse(child.isAlive(), "Escape with Space did not quit");
            assertEquals(0, child.exitValue());
            assertTrue(Files.readString(out).contains("Quitting the program..."));
        } finally {
            child.destroyForcibly();
        }
    }

    @Test
    void lookBehindSendsF5TwiceOnPressAndOnceOnRelease() throws Exception {
        start("changeViewBind = VC_R");
        assertEquals(2, f5(() -> robot.keyPress(VK_R), "+R"));
        assertEquals(1, f5(() -> robot.keyRelease(VK_R), "-R"));

        Files.write(CONFIG, List.of("changeViewBind = VC_F"));
        assertEquals(0, f5(() -> robot.keyPress(VK_R), "+R"));
        assertEquals(0, f5(() -> robot.keyRelease(VK_R), "-R"));
        assertEquals(2, f5(() -> robot.keyPress(VK_F), "+F"));
        assertEquals(1, f5(() -> robot.keyRelease(VK_F), "-F"));
    }

    @Test
    void bridgeViewNeedsSDAndButton2AndButton3TogglesItOff() throws Exception {
        start();
        assertEquals(0, f5(() -> robot.keyPress(VK_S), "+S"));
        assertEquals(0, f5(() -> robot.keyPress(VK_D), "+D"));
        assertEquals(1, f5(() -> robot.mousePress(BUTTON2_DOWN_MASK), "b+2"));
        assertEquals(0, f5(() -> robot.keyPress(VK_S), "+S"), "a repeated press");
        assertEquals(2, f5(() -> robot.keyRelease(VK_D), "-D"));
        assertEquals(1, f5(() -> robot.keyPress(VK_D), "+D"));

        assertEquals(2, f5(() -> robot.mousePress(BUTTON3_DOWN_MASK), "b+3"), "toggled off while on");
        f5(() -> robot.mouseRelease(BUTTON3_DOWN_MASK), "b-3");
        assertEquals(0, f5(() -> robot.keyRelease(VK_D), "-D"));
        assertEquals(0, f5(() -> robot.keyPress(VK_D), "+D"), "while toggled off");
        assertEquals(1, f5(() -> robot.mousePress(BUTTON3_DOWN_MASK), "b+3"), "toggled on again");
    }

    @Test
    void flySendsEscapeThenF11AndRightClicksAtTheConfiguredSpot() throws Exception {
        start("flyBind = VC_RIGHT", "fly mouseX = 321", "fly mouseY = 234");
        List<String> sent = send(() -> {
            robot.keyPress(VK_RIGHT);
            robot.keyRelease(VK_RIGHT);
        }, "+Right");
        sent.remove("-Right");
        assertEquals(List.of("+Escape", "-Escape", "+F11", "-F11", "b+3", "b-3"), sent);
        assertEquals(new Point(321, 234), lastPress);
        assertEquals(new Point(321, 234), MouseInfo.getPointerInfo().getLocation());
    }

    @Test
    void loadKeyBindingsRejectsAnUnknownKeyNameAndACoordinateThatIsNoNumber() throws Exception {
        program = new GlobalKeyListenerExample();
        Files.write(CONFIG, List.of("changeViewBind = VC_NO_SUCH_KEY"));
        RuntimeException e = assertThrows(RuntimeException.class, program::loadKeyBindings);
        assertInstanceOf(NoSuchFieldException.class, e.getCause());

        Files.write(CONFIG, List.of("fly mouseX = left"));
        assertThrows(NumberFormatException.class, program::loadKeyBindings);
    }
}
