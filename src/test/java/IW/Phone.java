/*
 * Runs the game's MIDlet jar inside MicroEmulator with no window and turns what the game draws
 * into text that a test can read. restart builds an EmulatorContext whose display component is a
 * Screen. Each repaint paints the current displayable through a Recorder, which passes every call
 * on to the real graphics and keeps a list of drawn strings with their boxes, dropping any string
 * that is later painted over. A paint counter, guarded by the Phone's monitor, lets frames block
 * until the game has drawn again. screen, red, shows and waitFor read the shared text list under
 * the same lock. Keys go to the current DisplayAccess with a frame after each press and each
 * release, and get and set reach the canvas's fields through reflection.
 */
package IW;

import java.awt.Graphics2D;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import phone.PhoneRecordStoreManager;

/**
 * The phone for the tests: MicroEmulator, without a window, running the MIDlet suite jar on a
 * 176 x 208 screen with the project's stand-ins. Its display keeps the texts the game draws, so a
 * test sees what a player sees; keys go in through the phone's keypad path.
 */
class Phone
{
    /**
     * The key codes passed to keyPressed. Navigation and soft keys are negative, while the digit
     * keys are sent as their character codes by the callers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;

    /** One string on the screen, with the box it covers. */
    static class Text
    {
        final String text;
        /**
         * The box in screen pixels, after anchoring and translation. The colour is taken from
         * getColor at the time of drawing.
         */
        final int x, y, w, h, color;

        Text(String text, int x, int y, int w, int h, int color)
        {
            this.text = text;
            this.color = color;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public String toString()
        {
            return text + "@" + x + "," + y;
        }
    }

    /**
     * The single running phone. start and restart stop it before replacing it, so only one game
     * MIDlet runs at a time.
     */
    private static Phone phone;

    /** The phone's home folder, where MicroEmulator keeps the record stores: one per test run. */
    private static File home;

    private final List<Text> texts = new ArrayList<Text>();
    private int paints;

    /** Starts the game on a phone that has never run it. */
    static Phone start() throws Exception
    {
        if (phone != null)
        {
            phone.stop();
        }
        if (home == null)
        {
            // user.home is set only the first time, so every later phone in this JVM uses the same
            // folder, and restart finds the stores an earlier run left there.
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getAbsolutePath());
        }
        // Deleting the files inside each suite folder under .microemulator wipes the record stores
        // but leaves the folders in place. The loop guards skip the null that listFiles returns
        // when a folder does not exist yet.
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++)
        {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++)
            {
                stores[j].delete();
            }
        }
        return restart();
    }

    /** Closes the game if it runs and starts it again, its record stores kept. */
    static Phone restart() throws Exception
    {
        if (phone != null)
        {
            phone.stop();
        }
        // A new Phone starts with no texts and a paint count of zero, so its waits count only the
        // frames that the new MIDlet draws.
        phone = new Phone();
        // Screen is an inner class, so its repaints add to this phone's text list and paint count.
        final Screen screen = phone.new Screen();
        EmulatorContext context = new EmulatorContext()
        {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent()
            {
                return screen;
            }

            public InputMethod getDeviceInputMethod()
            {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay()
            {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager()
            {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name)
            {
                // Resources are loaded through the current MIDlet's class, which means they come
                // from the game's jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                // Every platform request is refused.
                return false;
            }
        };
        Common emulator = new Common(context);
        // The store manager is set before the MIDlet starts, so the game's very first record store
        // access already goes through it.
        emulator.setRecordStoreManager(new PhoneRecordStoreManager());
        // The arguments describe a 176 x 208 resizable device, the built jar under target, the jad
        // under src and the MIDlet class to run. Both files must exist before a test starts.
        List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "176", "208",
                "--appclasspath", new File("target/MirorenWarriors.jar").getAbsolutePath(),
                "--propertiesjad", new File("src/main/jad/MirorenWarriors.jad").getAbsolutePath(), "IW.Miroren_Warriors"));
        emulator.initParams(args, new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", true, false),
                J2SEDevice.class);
        // Starts the MIDlet; restart returns without waiting for its first frame, which is why
        // callers use waitFor.
        emulator.initMIDlet(true);
        return phone;
    }

    /** Ends the game as the phone does when the player closes it. */
    void stop() throws Exception
    {
        javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Only the game's MIDlet is destroyed. If it has already ended, stop just waits.
        if (running(midlet))
        {
            // The MIDlet's context is set on this thread first, so destroyApp and notifyDestroyed
            // run as though the emulator had called them.
            MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet.notifyDestroyed();
        }
        // Waits up to ten seconds for the MIDlet to go. The result is not used.
        ended(10000);
    }

    /** Waits up to ms for the game to end; returns whether it did. */
    boolean ended(long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; false means ms passed while the game was still current.
        while (running(MIDletBridge.getCurrentMIDlet()))
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Whether the game's MIDlet is the one running. */
    static boolean running(javax.microedition.midlet.MIDlet midlet)
    {
        // The MIDlet is matched by class name, so no reference to the game's class is needed here.
        return midlet != null && midlet.getClass().getName().equals("IW.Miroren_Warriors");
    }

    /** The display: paints the current screen through a recorder of what is drawn. */
    class Screen implements DisplayComponent
    {
        /**
         * Created on first use at 176 x 208, the same size the emulator is given.
         */
        private J2SEMutableImage image;

        /**
         * Listeners are not kept, because frames() counts paints directly instead.
         */
        public void addDisplayRepaintListener(DisplayRepaintListener l)
        {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l)
        {
        }

        public MutableImage getDisplayImage()
        {
            if (image == null)
            {
                image = new J2SEMutableImage(176, 208);
            }
            return image;
        }

        public void repaintRequest(int x, int y, int w, int h)
        {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
            // Before the MIDlet has set a screen, or after it has ended, there is nothing to
            // paint, and no frame is counted.
            if (da == null || da.getCurrent() == null)
            {
                return;
            }
            getDisplayImage();
            // Every request repaints the whole 176 x 208 screen, whatever region was asked for, so
            // the recorded texts always describe the full screen.
            Graphics2D g2 = (Graphics2D) image.getImage().getGraphics();
            g2.setClip(0, 0, 176, 208);
            Recorder g = new Recorder(new J2SEDisplayGraphics(g2, image));
            g.setClip(0, 0, 176, 208);
            da.paint(g);
            g2.dispose();
            // The paint count is raised and waiters are woken under the Phone's monitor, which is
            // the lock that frames() waits on.
            synchronized (Phone.this)
            {
                paints++;
                Phone.this.notifyAll();
            }
        }
    }

    /** Draws through the phone's graphics and keeps the strings on the screen. */
    class Recorder extends Graphics
    {
        private final Graphics g;

        Recorder(Graphics g)
        {
            this.g = g;
        }

        private void text(String s, int x, int y, int anchor)
        {
            Font f = g.getFont();
            int w = f.stringWidth(s), h = f.getHeight();
            // Turns the anchor point into the top-left corner of the box, as MIDP anchors define
            // it. HCENTER moves x left by half the width, and RIGHT by the full width. BOTTOM
            // raises y by the font height, and BASELINE by the baseline position. For example, a
            // string 20 pixels wide drawn with HCENTER at x 88 starts at x 78.
            if ((anchor & HCENTER) != 0)
            {
                x -= w / 2;
            }
            else if ((anchor & RIGHT) != 0)
            {
                x -= w;
            }
            if ((anchor & BOTTOM) != 0)
            {
                y -= h;
            }
            else if ((anchor & BASELINE) != 0)
            {
                y -= f.getBaselinePosition();
            }
            // The translation is added so the box is in screen coordinates, the same space the
            // clip test below uses.
            x += g.getTranslateX();
            y += g.getTranslateY();
            int cx = g.getClipX() + g.getTranslateX(), cy = g.getClipY() + g.getTranslateY();
            // Strings lying wholly outside the clip, and blank strings, are not recorded, because
            // nothing of them would show.
            if (x + w <= cx || y + h <= cy || x >= cx + g.getClipWidth() || y >= cy + g.getClipHeight() || s.trim().length() == 0)
            {
                return;
            }
            // Drops any older string whose middle falls on this string's middle pixel, so text
            // redrawn in the same place is not listed twice.
            cover(x + w / 2, y + h / 2, 1, 1);
            synchronized (Phone.this)
            {
                texts.add(new Text(s, x, y, w, h, g.getColor()));
            }
        }

        /** Drops the strings whose middle lies under an area painted over. */
        private void cover(int x, int y, int w, int h)
        {
            x += g.getTranslateX();
            y += g.getTranslateY();
            // The area is first cut down to the clip, because paint outside the clip leaves the
            // screen unchanged. A string counts as covered only when its middle pixel lies in the
            // half-open range [x0, x1) by [y0, y1).
            int x0 = Math.max(x, g.getClipX() + g.getTranslateX()), y0 = Math.max(y, g.getClipY() + g.getTranslateY());
            int x1 = Math.min(x + w, g.getClipX() + g.getTranslateX() + g.getClipWidth());
            int y1 = Math.min(y + h, g.getClipY() + g.getTranslateY() + g.getClipHeight());
            synchronized (Phone.this)
            {
                // Walking backwards lets remove(i) run without shifting entries that have not been
                // checked yet.
                for (int i = texts.size() - 1; i >= 0; i--)
                {
                    Text t = texts.get(i);
                    int mx = t.x + t.w / 2, my = t.y + t.h / 2;
                    if (mx >= x0 && mx < x1 && my >= y0 && my < y1)
                    {
                        texts.remove(i);
                    }
                }
            }
        }

        public void fillRect(int x, int y, int w, int h)
        {
            g.fillRect(x, y, w, h);
            // Every filled rectangle hides the text under it, so a screen cleared with fillRect
            // starts with an empty text list.
            cover(x, y, w, h);
        }

        public void drawImage(Image img, int x, int y, int anchor)
        {
            g.drawImage(img, x, y, anchor);
            // Only images anchored TOP | LEFT cover text, because only then are x and y the
            // image's corner. Images drawn with other anchors leave the text list unchanged.
            if (anchor == (TOP | LEFT))
            {
                cover(x, y, img.getWidth(), img.getHeight());
            }
        }

        public void drawString(String s, int x, int y, int anchor)
        {
            g.drawString(s, x, y, anchor);
            text(s, x, y, anchor);
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor)
        {
            g.drawSubstring(s, offset, len, x, y, anchor);
            text(s.substring(offset, offset + len), x, y, anchor);
        }

        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor)
        {
            g.drawChars(data, offset, length, x, y, anchor);
            text(new String(data, offset, length), x, y, anchor);
        }

        public void drawChar(char c, int x, int y, int anchor)
        {
            g.drawChar(c, x, y, anchor);
            text(String.valueOf(c), x, y, anchor);
        }

        public void drawLine(int x1, int y1, int x2, int y2)
        {
            // Lines and outlines are drawn but never remove recorded text.
            g.drawLine(x1, y1, x2, y2);
        }

        public void drawRect(int x, int y, int w, int h)
        {
            g.drawRect(x, y, w, h);
        }

        public void setClip(int x, int y, int w, int h)
        {
            // Clip and translation calls only pass through; text and cover read the values back
            // from g.
            g.setClip(x, y, w, h);
        }

        public void clipRect(int x, int y, int w, int h)
        {
            g.clipRect(x, y, w, h);
        }

        public int getClipX()
        {
            return g.getClipX();
        }

        public int getClipY()
        {
            return g.getClipY();
        }

        public int getClipWidth()
        {
            return g.getClipWidth();
        }

        public int getClipHeight()
        {
            return g.getClipHeight();
        }

        public void setColor(int rgb)
        {
            g.setColor(rgb);
        }

        public void setColor(int r, int gr, int b)
        {
            g.setColor(r, gr, b);
        }

        public int getColor()
        {
            return g.getColor();
        }

        public void setFont(Font font)
        {
            g.setFont(font);
        }

        public Font getFont()
        {
            return g.getFont();
        }

        public void translate(int x, int y)
        {
            g.translate(x, y);
        }

        public int getTranslateX()
        {
            return g.getTranslateX();
        }

        public int getTranslateY()
        {
            return g.getTranslateY();
        }
    }

    // ---- what the tests do

    /** The game's canvas, the MIDlet's current screen. */
    Displayable canvas()
    {
        // get and set work on this object, so they reach the game's state only while its canvas is
        // the current screen.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key on the keypad. */
    void key(int code) throws InterruptedException
    {
        // Each press and each release is followed by a frame, so the game sees the key before the
        // next key arrives.
        hold(code);
        release(code);
    }

    void hold(int code) throws InterruptedException
    {
        // keypad is null once the game has ended, so the key is dropped; frames then returns as
        // soon as it finds the game no longer running.
        DisplayAccess keypad = keypad();
        if (keypad != null)
        {
            keypad.keyPressed(code);
        }
        frames(1);
    }

    void release(int code) throws InterruptedException
    {
        DisplayAccess keypad = keypad();
        if (keypad != null)
        {
            keypad.keyReleased(code);
        }
        frames(1);
    }

    /** The keypad of the game's screen; once the game has ended, keys go nowhere. */
    private DisplayAccess keypad()
    {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (running(MIDletBridge.getCurrentMIDlet()) && ma != null && ma.getDisplayAccess() != null)
        {
            return ma.getDisplayAccess();
        }
        return null;
    }

    /** Types keys one after another, a frame apart. */
    void keys(int... codes) throws InterruptedException
    {
        for (int code : codes)
        {
            key(code);
        }
    }

    /** Waits until the game has painted n more frames. */
    synchronized void frames(int n) throws InterruptedException
    {
        // Waits until the paint count has grown by n. The limit is ten seconds plus 200 ms per
        // frame, and the wait ends early once the game stops running. wait(100) rechecks the
        // conditions even when no paint arrives. A timeout returns silently, so callers must check
        // the screen themselves.
        int until = paints + n;
        long end = System.currentTimeMillis() + 10000 + n * 200L;
        while (paints < until && System.currentTimeMillis() < end && running(MIDletBridge.getCurrentMIDlet()))
        {
            wait(100);
        }
    }

    /** The lines of text now on the screen, top to bottom, each line's strings left to right. */
    synchronized List<String> screen()
    {
        List<Text> sorted = new ArrayList<Text>(texts);
        // Sorted by top, then by left edge, so strings on the same row come out left to right.
        sorted.sort((a, b) -> a.y != b.y ? a.y - b.y : a.x - b.x);
        List<String> out = new ArrayList<String>();
        int lineY = Integer.MIN_VALUE;
        for (Text t : sorted)
        {
            // A string whose top lies within 2 pixels of the first string on the current line
            // joins that line after a space, and runs of spaces collapse to one. For example,
            // SCORE: at y 2 and 000000 at y 3 make the line SCORE: 000000, while a string at y 5
            // starts a new line.
            if (t.y - lineY <= 2 && !out.isEmpty())
            {
                out.set(out.size() - 1, (out.get(out.size() - 1) + " " + t.text).replaceAll(" +", " ").trim());
            }
            else
            {
                out.add(t.text.replaceAll(" +", " ").trim());
                lineY = t.y;
            }
        }
        return out;
    }

    synchronized List<Text> texts()
    {
        // Returns a copy, so callers can loop over it without holding the lock while repaints
        // change the list.
        return new ArrayList<Text>(texts);
    }

    /** The strings drawn in red, the colour of headings and of the highlighted menu item. */
    synchronized List<String> red()
    {
        List<String> out = new ArrayList<String>();
        for (Text t : texts)
        {
            // Only exact 0xFF0000 counts as red; any other shade is left out.
            if (t.color == 0xFF0000)
            {
                out.add(t.text.trim());
            }
        }
        return out;
    }

    /** True when some string on the screen contains s. */
    boolean shows(String s)
    {
        // Matching is done on joined lines, so s can span several strings on one row, such as the
        // text <LEVEL > 1.
        for (String t : screen())
        {
            if (t.contains(s))
            {
                return true;
            }
        }
        return false;
    }

    /** Waits up to ms for s to show; returns whether it did. */
    boolean waitFor(String s, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        // The screen is checked before any wait, so text that is already shown returns true at
        // once.
        while (!shows(s))
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            frames(1);
        }
        return true;
    }

    // ---- the game's state, read the way a debugger would

    Object get(String field) throws Exception
    {
        // Looks up the field by name among those declared by the canvas's own class; inherited
        // fields are not found. setAccessible lets private fields be read.
        return field(field).get(canvas());
    }

    int getInt(String field) throws Exception
    {
        return ((Number) get(field)).intValue();
    }

    short[] shorts(String field) throws Exception
    {
        return (short[]) get(field);
    }

    void set(String field, Object value) throws Exception
    {
        field(field).set(canvas(), value);
    }

    private Field field(String name) throws Exception
    {
        Field f = canvas().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
