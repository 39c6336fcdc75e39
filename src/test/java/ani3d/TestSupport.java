package ani3d;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Gemeinsame Hilfen der Tests: ein MainApplet als Log-Ziel mit gesetzter CodeBase, ein Mitschnitt
 * des Logs, kleine GIF-Dateien und ein Little-Endian-Schreiber fuer MPO- und Fahrplan-Dateien.
 */
final class TestSupport {

    /** Applet mit der CodeBase, wie sie initNonGraphicalFunctions ohne Applet-Kontext setzt. */
    static MainApplet applet(String codeBase) throws Exception {
        MainApplet applet = new MainApplet();
        // No applet context sets codeBase here, so it is written by reflection; the field name
        // must match the one in MainApplet.
        Field f = MainApplet.class.getDeclaredField("codeBase");
        f.setAccessible(true);
        f.set(applet, new java.net.URL(codeBase));
        return applet;
    }

    static MainApplet applet(File dir) throws Exception {
        return applet(dir.toURI().toString());
    }

    /** Die CodeBase mit den ausgelieferten Daten (vom Build als ani3d.codebase gesetzt). */
    static MainApplet shippedApplet() throws Exception {
        // If ani3d.codebase is not set, the property is null and the URL constructor throws.
        return applet(System.getProperty("ani3d.codebase"));
    }

    /** Schneidet ab jetzt alles mit, was auf System.out geht, und gibt es weiter aus. */
    static ByteArrayOutputStream recordLog() {
        final ByteArrayOutputStream rec = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            // Each byte goes to both the recording and the previous System.out, so test output
            // stays visible.
            public void write(int b) { rec.write(b); out.write(b); }
        }, true));
        return rec;
    }

    static int count(ByteArrayOutputStream log, String text) {
        String s = log.toString();
        int n = 0;
        // Searching again from i + 1 also counts overlapping hits: "aa" in "aaa" counts 2.
        for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) n++;
        return n;
    }

    /** Schreibt ein GIF mit den Pixelfarben rgb (zeilenweise, 0xRRGGBB). */
    static void gif(File file, int width, int height, int... rgb) throws Exception {
        java.util.List<Integer> pal = new java.util.ArrayList<Integer>();
        // Palette indices follow first appearance, and each colour appears once; more than 256
        // distinct colours overflow the arrays.
        for (int c : rgb) if (!pal.contains(c)) pal.add(c);
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        for (int k = 0; k < pal.size(); k++) {
            r[k] = (byte) (pal.get(k) >> 16); g[k] = (byte) (pal.get(k) >> 8); b[k] = (byte) (int) pal.get(k);
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 256, r, g, b));
        // Pixel i lands at (i % width, i / width), so rgb must hold exactly width * height values.
        for (int i = 0; i < rgb.length; i++) img.getRaster().setSample(i % width, i / width, 0, pal.indexOf(rgb[i]));
        // nicht verschachtelt: Java liest verschachtelte GIFs unter acht Zeilen falsch
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        // The image stream does not shorten an existing file, so an older, longer file would keep
        // trailing bytes.
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
    }

    /**
     * Schreibt eine Hoehenkarte name.gif (w x h, Mindesthoehen zeilenweise) mit Farbtabelle
     * (Hoehe bis Hoehe + 1) und Lage-Datei "0 0 1000 1000" und laedt sie als SpatialDataSource.
     */
    static SpatialDataSource terrain(MainApplet applet, File dir, String name, int w, int h, int... heights) throws Exception {
        int[] rgb = new int[heights.length];
        StringBuilder tab = new StringBuilder();
        java.util.List<Integer> seen = new java.util.ArrayList<Integer>();
        for (int i = 0; i < heights.length; i++) {
            int k = seen.indexOf(heights[i]);
            if (k < 0) {
                k = seen.size();
                seen.add(heights[i]);
                // Example: heights 5, 5, 7 give rows "0 0 0 5 6" and "9 0 0 7 8". Red k * 9 stays
                // within 255 only up to 29 distinct heights.
                tab.append(k * 9).append(" 0 0 ").append(heights[i]).append(" ").append(heights[i] + 1).append("\n");
            }
            rgb[i] = (k * 9) << 16;
        }
        gif(new File(dir, name + ".gif"), w, h, rgb);
        text(new File(dir, name + ".tab.txt"), tab.toString());
        text(new File(dir, name + ".loc.txt"), "0 0 1000 1000\n");
        return new SpatialDataSource(applet, name + ".gif");
    }

    static void text(File file, String content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("ISO-8859-1"));
        }
    }

    /** Little-Endian-Schreiber, das Gegenstueck zu den Lesern in DataAccess. */
    static final class Le {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Low byte first: 0x01020304 is written as 04 03 02 01.
         */
        Le i(int v) { bytes.write(v); bytes.write(v >> 8); bytes.write(v >> 16); bytes.write(v >> 24); return this; }
        Le s(int v) { bytes.write(v); bytes.write(v >> 8); return this; }
        Le f(float... v) { for (float x : v) i(Float.floatToIntBits(x)); return this; }
        Le b(int... v) { for (int x : v) bytes.write(x); return this; }
        /**
         * The length is one byte, and each char keeps only its low 8 bits, so only strings up to
         * 255 chars of ISO-8859-1 text come out correctly.
         */
        Le str(String t) { bytes.write(t.length()); for (char c : t.toCharArray()) bytes.write(c); return this; }

        void to(File file) throws Exception {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes.toByteArray());
            }
        }
    }
}
