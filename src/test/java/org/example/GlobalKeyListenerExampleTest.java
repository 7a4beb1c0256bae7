package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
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
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;
import org.jnativehook.mouse.NativeMouseEvent;
import org.jnativehook.mouse.NativeMouseListener;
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
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    static volatile Point lastPress;
    static Robot robot;
    GlobalKeyListenerExample program;

    /** Records key presses as "+Name", releases as "-Name", and buttons as "b+N" and "b-N". */
    static class Recorder implements NativeKeyListener, NativeMouseListener {
        public void nativeKeyPressed(NativeKeyEvent e) {
            seen.add("+" + NativeKeyEvent.getKeyText(e.getKeyCode()));
        }

        public void nativeKeyReleased(NativeKeyEvent e) {
            seen.add("-" + NativeKeyEvent.getKeyText(e.getKeyCode()));
        }

        public void nativeKeyTyped(NativeKeyEvent e) {
        }

        public void nativeMousePressed(NativeMouseEvent e) {
            lastPress = e.getPoint();
            seen.add("b+" + e.getButton());
        }

        public void nativeMouseReleased(NativeMouseEvent e) {
            seen.add("b-" + e.getButton());
        }

        public void nativeMouseClicked(NativeMouseEvent e) {
        }
    }

    // The hook stays until the JVM ends: unregisterNativeHook ends this JVM with status 1 on X11.
    @BeforeAll
    static void registerHook() throws Exception {
        Logger.getLogger(GlobalScreen.class.getPackage().getName()).setLevel(Level.WARNING);
        robot = new Robot();
        GlobalScreen.registerNativeHook();
        Recorder recorder = new Recorder();
        GlobalScreen.addNativeKeyListener(recorder);
        GlobalScreen.addNativeMouseListener(recorder);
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
        if (program != null) {
            GlobalScreen.removeNativeKeyListener(program);
            GlobalScreen.removeNativeMouseListener(program);
        }
        // Lets go of what a failed test may still hold, so that it does not spill into the next.
        for (int key : new int[] {KeyEvent.VK_R, KeyEvent.VK_F, KeyEvent.VK_S, KeyEvent.VK_D}) {
            robot.keyRelease(key);
        }
        robot.mouseRelease(InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK);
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
        robot.keyPress(KeyEvent.VK_F12);
        robot.keyRelease(KeyEvent.VK_F12);
        assertTrue(waitFor(() -> indexOf("-F12", at) >= 0), "the mark never arrived");
        return new ArrayList<>(seen.subList(at + 1, indexOf("+F12", at)));
    }

    /** Presses or releases a key and returns how many F5 presses the program sent. */
    static int key(boolean down, int key) throws InterruptedException {
        return Collections.frequency(send(() -> {
            if (down) {
                robot.keyPress(key);
            } else {
                robot.keyRelease(key);
            }
        }, (down ? "+" : "-") + KeyEvent.getKeyText(key)), "+F5");
    }

    /** Presses or releases X mouse button N and returns how many F5 presses the program sent. */
    static int button(boolean down, int button) throws InterruptedException {
        int mask = InputEvent.getMaskForButton(button);
        return Collections.frequency(send(() -> {
            if (down) {
                robot.mousePress(mask);
            } else {
                robot.mouseRelease(mask);
            }
        }, (down ? "b+" : "b-") + button), "+F5");
    }

    @Test
    void startWritesTheDefaultsAndQuitsOnEscapeWithSpace(@TempDir Path dir) throws Exception {
        Path work = Files.createDirectory(dir.resolve("work"));
        Path out = dir.resolve("out.txt");
        String classPath = GlobalKeyListenerExample.class.getProtectionDomain().getCodeSource().getLocation().getPath()
                + File.pathSeparator + GlobalScreen.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, GlobalKeyListenerExample.class.getName())
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        try {
            List<String> defaults = List.of("changeViewBind = VC_R", "flyBind = VC_RIGHT", "QuitBind = VC_ESCAPE",
                    "second QuitBind = VC_SPACE", "fly mouseX = 1000", "fly mouseY = 340");
            Path config = work.resolve(CONFIG);
            assertTrue(waitFor(() -> {
                try {
                    return Files.readAllLines(config).equals(defaults);
                } catch (Exception e) {
                    return false;
                }
            }), "the default config file was not written");
            assertTrue(child.isAlive(), "the program ended by itself");

            // The child's hook may not listen yet, so the keys are tapped again until it ends.
            for (long end = System.currentTimeMillis() + 10000; child.isAlive() && System.currentTimeMillis() < end; ) {
                robot.keyPress(KeyEvent.VK_ESCAPE);
                robot.keyPress(KeyEvent.VK_SPACE);
                robot.keyRelease(KeyEvent.VK_SPACE);
                robot.keyRelease(KeyEvent.VK_ESCAPE);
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
        assertEquals(2, key(true, KeyEvent.VK_R));
        assertEquals(1, key(false, KeyEvent.VK_R));

        Files.write(CONFIG, List.of("changeViewBind = VC_F"));
        assertEquals(0, key(true, KeyEvent.VK_R));
        assertEquals(0, key(false, KeyEvent.VK_R));
        assertEquals(2, key(true, KeyEvent.VK_F));
        assertEquals(1, key(false, KeyEvent.VK_F));
    }

    @Test
    void bridgeViewNeedsSDAndButton2AndButton3TogglesItOff() throws Exception {
        start();
        assertEquals(0, key(true, KeyEvent.VK_S));
        assertEquals(0, key(true, KeyEvent.VK_D));
        assertEquals(1, button(true, 2));
        assertEquals(0, key(true, KeyEvent.VK_S), "a repeated press");
        assertEquals(2, key(false, KeyEvent.VK_D));
        assertEquals(1, key(true, KeyEvent.VK_D));

        assertEquals(2, button(true, 3), "toggled off while on");
        button(false, 3);
        assertEquals(0, key(false, KeyEvent.VK_D));
        assertEquals(0, key(true, KeyEvent.VK_D), "while toggled off");
        assertEquals(1, button(true, 3), "toggled on again");
    }

    @Test
    void flySendsEscapeThenF11AndRightClicksAtTheConfiguredSpot() throws Exception {
        start("flyBind = VC_RIGHT", "fly mouseX = 321", "fly mouseY = 234");
        List<String> sent = send(() -> {
            robot.keyPress(KeyEvent.VK_RIGHT);
            robot.keyRelease(KeyEvent.VK_RIGHT);
        }, "+Right");
        sent.remove("-Right");
        assertEquals(List.of("+Escape", "-Escape", "+F11", "-F11", "b+3", "b-3"), sent);
        assertEquals(new Point(321, 234), lastPress);
        assertEquals(new Point(321, 234), MouseInfo.getPointerInfo().getLocation());
    }

    @Test
    void loadKeyBindingsRejectsAnUnknownKeyNameAndACoordinateThatIsNoNumber() throws Exception {
        GlobalKeyListenerExample program = new GlobalKeyListenerExample();
        Files.write(CONFIG, List.of("changeViewBind = VC_NO_SUCH_KEY"));
        RuntimeException e = assertThrows(RuntimeException.class, program::loadKeyBindings);
        assertInstanceOf(NoSuchFieldException.class, e.getCause());

        Files.write(CONFIG, List.of("fly mouseX = left"));
        assertThrows(NumberFormatException.class, program::loadKeyBindings);
    }
}
