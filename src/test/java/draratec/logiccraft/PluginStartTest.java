/*
 * Tests start, reload and language handling against a running server. beforeLoad writes a user's
 * older config and language files before the plugin loads, and the tests expect them to gain the
 * jar's missing keys while keeping the user's values. One test runs the plugin from the build
 * output through Main.run, with console input "lc reload" then "stop", and inspects the captured
 * console and log. The others check each player's language choice, and that reload needs the admin
 * permission and applies a changed config.
 */
package draratec.logiccraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Main;

class PluginStartTest extends ServerTest {

    @Override
    protected void beforeLoad() throws Exception {
        // A user's older files: they lack keys the jar has now, and hold values of their own.
        Files.writeString(dataFolder.resolve("config.yml"), "language:\n  default: de_DE\nmodules:\n  ghost_hud:\n    enabled: false\n");
        Files.createDirectories(dataFolder.resolve("lang"));
        // Both language files hold only a prefix, so every other line has to come from the jar's
        // keys.
        Files.writeString(dataFolder.resolve("lang/en_US.yml"), "prefix: '[EN] '\n");
        Files.writeString(dataFolder.resolve("lang/de_DE.yml"), "prefix: '[DE] '\n");
    }

    @Test
    void startLoadsTheJarAndConsoleReloadsAndStops(@TempDir Path run) throws Exception {
        List<String> log = new ArrayList<>();
        // The handler collects every message logged under the "LogicCraft" logger name. It is
        // removed in the finally block, together with restoring System.out, so a failing run
        // leaves neither in place.
        Logger logger = Logger.getLogger("LogicCraft");
        Handler h = new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(h);
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            // The build output is loaded as the plugin and the empty run folder serves as its data
            // folder. The input stream supplies the two console lines in order, so the reload runs
            // before the stop.
            Main.run(new File("target/classes"), run.toFile(),
                    new ByteArrayInputStream("lc reload\nstop\n".getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(out);
            logger.removeHandler(h);
        }
        String text = console.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("|_____\\___/"), text);
        assertTrue(text.contains("LogicCraft recargado."), text);
        // The log must contain the scheduler line verbatim, plus at least one line containing
        // "enabled" and one containing "disabled".
        assertTrue(log.contains("Scheduler mode: Paper"), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.contains("enabled")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.contains("disabled")), log.toString());
        // Into the empty run folder, start must have written the config and the language files,
        // es_MX included.
        for (String f : List.of("config.yml", "lang/en_US.yml", "lang/es_MX.yml")) assertTrue(Files.exists(run.resolve(f)), f);
        // CarryOn writes its store when it closes, so the file shows that stop closed the modules.
        assertTrue(Files.exists(run.resolve("carry_on_ownership.yml")));
    }

    @Test
    void userFilesGainNewKeysAndKeepTheirValues() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder.resolve("config.yml").toFile());
        assertEquals("de_DE", config.getString("language.default"));
        // The user's file has no language.fallback, so en_US must come from the jar's defaults,
        // next to the user's own de_DE.
        assertEquals("en_US", config.getString("language.fallback"));
        assertEquals(false, config.get("modules.ghost_hud.enabled"));
        assertEquals(true, config.get("modules.carry_on.enabled"));
        YamlConfiguration en = YamlConfiguration.loadConfiguration(dataFolder.resolve("lang/en_US.yml").toFile());
        assertEquals("[EN] ", en.getString("prefix"));
        // The user's prefix stays, and command.reloaded is added from the jar.
        assertEquals("&aLogicCraft reloaded.", en.getString("command.reloaded"));

        // A file with a slip in it stays as the user wrote it, not replaced by the defaults.
        String broken = "language:\n  default: de_DE\nmodules: [oops\n";
        Files.writeString(dataFolder.resolve("config.yml"), broken);
        // After a reload with YAML that does not parse, the file's text must be byte-for-byte what
        // was written.
        server.dispatchCommand(server.getConsoleSender(), "lc reload");
        assertEquals(broken, Files.readString(dataFolder.resolve("config.yml")));
    }

    @Test
    void playersGetTheirLanguageTheDefaultOrTheFallback() {
        Player en = join("En", 0.5, 64, 0.5);
        Player es = join("Es", 0.5, 64, 0.5);
        Player fr = join("Fr", 0.5, 64, 0.5);
        en.setLocale("en_us");
        // Locales use three spellings: lower case, a dash, and a language with no file. The
        // expected answers show that the first two reach en_US and es_MX.
        es.setLocale("es-MX");
        fr.setLocale("fr_FR");
        for (Player p : List.of(en, es, fr)) p.chat("/lc");
        assertEquals("[EN] Usage: /lc reload", last(en.getMessages()));
        // beforeLoad wrote no es_MX file, so both the [LC] prefix and the Spanish text come from
        // the jar's copy.
        assertEquals("[LC] Uso: /lc reload", last(es.getMessages()));
        // fr_FR has no file, so the default de_DE gives the prefix and the fallback en_US the rest.
        assertEquals("[DE] Usage: /lc reload", last(fr.getMessages()));
    }

    @Test
    void reloadNeedsThePermissionAndAppliesTheChangedConfig() throws Exception {
        Player p = join("Admin", 0.5, 64, 0.5);
        // Age 7 is ripe wheat; with an empty hand the right-click harvests it and leaves one item
        // entity.
        Ageable ripe = (Ageable) Material.WHEAT.createBlockData();
        ripe.setAge(7);
        set(2, 64, 0, ripe);
        rightClick(p, block(2, 64, 0), BlockFace.UP);
        assertEquals(1, entities(org.bukkit.entity.Item.class).size());

        // The new config turns harvest_replant off; everything else falls back to defaults.
        Files.writeString(dataFolder.resolve("config.yml"), "modules:\n  harvest_replant:\n    enabled: false\n");
        p.chat("/logiccraft reload");
        // Both the /logiccraft name and the /lc alias reach the same command, and without op the
        // reload is refused.
        assertEquals("[EN] You don't have permission to do that.", last(p.getMessages()));
        p.setOp(true);
        p.chat("/lc reload");
        assertEquals("[EN] LogicCraft reloaded.", last(p.getMessages()));

        set(2, 64, 0, ripe);
        rightClick(p, block(2, 64, 0), BlockFace.UP);
        // After the reload the module is off, so the click drops nothing new and the wheat stays
        // at age 7.
        assertEquals(1, entities(org.bukkit.entity.Item.class).size());
        assertEquals(7, ((Ageable) block(2, 64, 0).getBlockData()).getAge());
    }
}
