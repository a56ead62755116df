/*
 * Boots MicroEmulator headless only once per JVM, with an in-memory record store and a 240 by 320
 * device, running GameMIDlet. Each JUnit test then invokes a static scenario method inside the
 * MIDlet's class loader. Because start is guarded by a flag, every scenario after the first meets
 * the same MIDlet, carrying whatever state earlier ones left. The context supplies the emulator's
 * display, input, fonts and resources, and logs each platformRequest address in order so tests can
 * read the last one.
 */
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The test host: MicroEmulator's headless phone running the real GameMIDlet, as
 * org.microemu.app.Headless does, with a context that records the addresses the MIDlet asks the
 * host to open. Scenarios run inside the MIDlet's own class loader, so they see its statics.
 */
public final class Phone {
    /**
     * The MIDlet's thread adds to this list and the test thread reads it, so both sides lock on
     * the list itself.
     */
    static final List<String> platformRequests = new ArrayList<String>();
    /**
     * Set before the emulator is built, under the class lock, so later calls return at once.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources are read through the current MIDlet's class, so they come from its class
            // loader, and a MIDlet must already be running.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                synchronized (platformRequests) {
                    platformRequests.add(url);
                }
                // Returning false tells the MIDlet that it need not exit before the request is
                // served; only the address is kept.
                return false;
            }
        };
        Common common = new Common(context);
        // The arguments select the in-memory record store, a resizable 240 by 320 device and the
        // MIDlet class to run.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts the phone if needed, then runs the static method of the scenario class inside the MIDlet. */
    static void run(Class<?> scenario, String method) throws Throwable {
        start();
        // The test classes' location is added to the MIDlet's loader and the scenario is loaded by
        // name through it. This way Play and the game classes it touches resolve to the same
        // static fields the running MIDlet uses, not to copies in the JUnit loader.
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        URL testClasses = Phone.class.getProtectionDomain().getCodeSource().getLocation();
        loader.addURL(testClasses);
        try {
            loader.loadClass(scenario.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // The reflection wrapper is dropped so that JUnit reports the scenario's own assertion
            // failure.
            throw e.getCause();
        }
    }

    static String lastPlatformRequest() {
        synchronized (platformRequests) {
            // Null when no request has been made yet.
            return platformRequests.isEmpty() ? null : platformRequests.get(platformRequests.size() - 1);
        }
    }
}
