// Stand-in for the game server's start (not the real one): loads one plug-in jar, enables it,
// ticks 20 times a second and runs console commands from standard input; "stop", or the end of
// the input, disables the plug-in and ends.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        if (args.length < 1) {
            System.err.println("usage: java -jar paper-standin-server.jar <plugin jar> [data folder]");
            System.exit(2);
        }
        run(new File(args[0]), args.length > 1 ? new File(args[1]) : null, System.in);
    }

    /** The data folder defaults to plugins/<name>, as on a real server. */
    public static void run(File pluginJar, File dataFolder, InputStream console) throws Exception {
        Server server = new Server();
        ClassLoader loader = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, Main.class.getClassLoader());
        JavaPlugin plugin = server.loadPlugin(loader, dataFolder);
        server.enablePlugin(plugin);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(console, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long start = System.nanoTime();
            server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                line = line.trim();
                if (line.startsWith("/")) line = line.substring(1);
                if (line.isEmpty()) continue;
                if (line.equalsIgnoreCase("stop")) {
                    server.disablePlugin(plugin);
                    server.getLogger().info("Stopped.");
                    return;
                }
                server.dispatchCommand(server.getConsoleSender(), line);
            }
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
    }
}
