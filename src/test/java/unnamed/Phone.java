/*
 * Gives the tests one shared, paused game. start boots the emulator and waits for the first frame,
 * then pauses the loop so that frame, press and until are the only things that advance the canvas.
 * get, set and field read and write private state of the view, the menu and the scenes through
 * reflection. at combines several of those fields to tell when a scene has settled. The port, the
 * ranking server process and the view are static, so every test class in the JVM shares them.
 */
package unnamed;

import com.meantime.j2me.MIDletController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM as the emulator does (Headless, --rms memory) with the ranking
 * server's stand-in on a free localhost port, then stops the MIDlet's loop so that the tests drive
 * the frames themselves: frame() is one pass of the loop.
 */
final class Phone {
    /**
     * Key codes the tests pass to keyPressed for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static int port;
    static Process server;
    static GameView view;
    /**
     * The scene and argument showing at the moment the loop was paused.
     */
    static int firstScene = -1, firstArg = -1;

    /**
     * Synchronized and cached, so a second test class gets the same view instead of booting the
     * MIDlet again.
     */
    static synchronized GameView start() throws Exception {
        if (view != null)
            return view;
        if (server == null) {
            // Binding port 0 lets the OS pick a free port; the socket is closed so the ranking
            // server can bind it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            startServer();
        }
        File jad = File.createTempFile("gokart", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("src/main/jad/gokart.jad").toPath()), "UTF-8");
        // Points the JAD's Ranking-URL at the chosen port by rewriting its localhost:8765 host
        // text.
        Files.write(jad.toPath(), text.replace("localhost:8765", "localhost:" + port).getBytes("UTF-8"));
        Headless.main(new String[] {"--appclassloader", "system", "com.meantime.j2me.MIDletController", "--propertiesjad", jad.getPath(), "--rms", "memory"});
        MIDletController midlet = MIDletController.getInstance();
        // Waits up to 200 × 50 ms = 10 s for the first frame, because pauseGame ignores calls
        // until sceneReady is true.
        for (int i = 0; i < 200 && !(Boolean) get(midlet, "sceneReady"); i++)
            Thread.sleep(50);
        midlet.pauseGame();
        view = midlet.canvas;
        firstScene = sceneId();
        firstArg = arg();
        return view;
    }

    static void startServer() throws Exception {
        // Runs the ranking server as a single-file Java source with the port as its argument,
        // discarding its output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankingServer.java", String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls for up to 200 × 100 ms = 20 s until a connection succeeds.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("ranking stand-in did not start");
    }

    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object o, String name) {
        // Walks up the superclass chain. Passing a Class object searches that class, which lets
        // get and set reach static fields.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int sceneId() {
        return (Integer) get(view, "currentSceneId");
    }

    static int arg() {
        return (Integer) get(view, "currentArg");
    }

    static TextRenderer scene() {
        return (TextRenderer) get(view, "currentScene");
    }

    /** The menu overlay's screen, or -1 while no overlay shows. */
    static int menu() {
        return (Boolean) get(view, "menuShown") ? (Integer) get(get(view, "menuScreen"), "screenId") : -1;
    }

    static boolean at(int sceneId, int arg) {
        // True only once a scene has settled: no overlay, no pending scene change, the given scene
        // and argument, a scene that has not finished, and no scrolling.
        return menu() == -1 && !(Boolean) get(view, "sceneChangePending") && sceneId() == sceneId && arg() == arg && !scene().finished && !(Boolean) get(view, "scrolling");
    }

    static void frame() {
        // Takes the MIDlet's monitor, as the game loop and ReportClient do.
        synchronized (MIDletController.getInstance()) {
            view.update();
            view.render();
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
    }

    /**
     * A frame runs between press and release so that the update sees the key held.
     */
    static void press(int key) {
        view.keyPressed(key);
        frame();
        view.keyReleased(key);
        frame();
    }

    /**
     * Each character is passed as its own key code; for example '5' sends 53.
     */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    /** Runs frames until the condition holds; fails after 20 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, with one frame about every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in scene " + sceneId() + "/" + arg() + ", menu " + menu());
            frame();
            Thread.sleep(10);
        }
    }

    /**
     * Asks for scene 0/3, waits for menu screen 1, then switches the overlay to the requested
     * screen.
     */
    static void openMenu(int screen) throws InterruptedException {
        view.requestScene(0, 3, -1);
        until(() -> menu() == 1);
        if (screen != 1) {
            view.showMenu(screen);
        }
        frames(10);
    }

    /** Selects item i of the menu overlay and waits for it to act. */
    static void choose(int item) throws InterruptedException {
        // Moves down one item per press until the overlay's selectedIndex equals item, then fires.
        while ((Integer) get(get(view, "menuScreen"), "selectedIndex") != item)
            press(view.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        press(view.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        frames(20);
    }
}
