// Part of the application server stand-in (WebSphere is not available): loads sds.properties from
// the class path into the system properties; a property already set (e.g. by -D) is kept.
package appserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class Settings {

    private static final Logger log = Logger.getLogger(Settings.class);

    public static final String FILE = "sds.properties";

    private Settings() {
    }

    public static void load() {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) {
                log.warn(FILE + " is not on the class path; using defaults");
                return;
            }
            Properties p = new Properties();
            p.load(in);
            for (String key : p.stringPropertyNames()) {
                if (System.getProperty(key) == null)
                    System.setProperty(key, p.getProperty(key));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + FILE, e);
        }
    }
}
