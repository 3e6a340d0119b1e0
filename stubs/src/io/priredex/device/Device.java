package io.priredex.device;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The device stand-in's command line (device side, not the app): it starts a TV under
 * Robolectric, reads commands from standard input and prints what happens. See README.
 */
public final class Device {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the commands of {@code in} on {@code tv}, one a line; # starts a comment. */
    public static void run(Tv tv, Reader in) throws IOException {
        BufferedReader lines = new BufferedReader(in);
        tv.home();
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            tv.out.println("> " + line);
            try {
                command(tv, line.split("\\s+"));
            } catch (Exception e) {
                tv.out.println("error: " + e);
                StackTraceElement[] at = e.getStackTrace();
                for (int i = 0; i < Math.min(3, at.length); i++) tv.out.println("    at " + at[i]);
            }
        }
    }

    private static void command(Tv tv, String[] w) throws Exception {
        PrintStream out = tv.out;
        switch (w[0]) {
            case "install":
                tv.install(w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                break;
            case "push":
                tv.push(new File(w[1]), w.length > 2 ? w[2] : new File(w[1]).getName());
                break;
            case "start":
                tv.start(w.length > 1 ? w[1] : "HomeActivity", Arrays.copyOfRange(w, Math.min(2, w.length), w.length));
                break;
            case "home":
                tv.home();
                break;
            case "back":
                tv.back();
                break;
            case "enable":
                if (!w[1].equals("remote-keys")) throw new IllegalArgumentException("nothing to enable: " + w[1]);
                tv.enableRemoteKeys();
                break;
            case "dream":
                tv.dream(w.length > 1 ? w[1] : "Screensaver");
                break;
            case "wake":
                tv.wake();
                break;
            case "key": {
                String name = w[1].startsWith("KEYCODE_") ? w[1] : "KEYCODE_" + w[1];
                int code = w[1].matches("\\d+") ? Integer.parseInt(w[1]) : KeyEvent.keyCodeFromString(name);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key " + w[1]);
                tv.key(code, w.length > 2 && w[2].equals("long"));
                break;
            }
            case "type":
                tv.type(String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
                break;
            case "wait":
                tv.idle(Long.parseLong(w[1]));
                break;
            case "shot":
                tv.shot(new File(w[1]));
                break;
            case "approve":
                tv.approve();
                break;
            case "text":
                out.print(tv.text());
                break;
            default:
                out.println("unknown command: " + w[0]);
        }
    }

    /** The TV, 1920 by 1080, running the commands of standard input. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = Session.TV)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        public static final String TV = "w960dp-h540dp-land-television-xhdpi";

        @Test
        public void run() throws IOException {
            Tv tv = new Tv(System.out);
            Device.run(tv, new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
    }
}
