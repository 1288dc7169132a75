/*
 * Part of the backend stand-in (stubs/test/kankostub/KankoServer): plain placeholder images for
 * the photos, icons and badges named in replies, and the map's path reply and 256x256 tiles in
 * two alternating colours.
 */
package kankostub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Answers every image path with a PNG of one flat colour, whatever the image is meant to show. png
 * builds it row by row with filter byte 0, and chunk frames it. A photo's colour comes from its
 * file name without the _s/_m/_l.jpg suffix. Tiles alternate colour by the parity of x+y, where an
 * 'm' in a tile name marks a negative coordinate.
 */
class Images {
    /** The PNG (or the map path text) for a path under /img/ or /map/; null when unknown. */
    static byte[] forPath(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/map/mappath.cgi")) {
            return "nt100000\tOK\r\npath\t/tiles\r\n".getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/map/data/tiles/")) {
            String[] parts = name.replace(".png", "").replace('m', '-').split("_");
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            return png(256, 256, ((x + y) & 1) == 0 ? 0xFFE8F0D8 : 0xFFD0E0F0);
        }
        if (path.equals("/map/background.png")) {
            return png(256, 256, 0xFFEEEEEE);
        }
        int colour = 0xFF000000 | (name.replaceAll("_[sml]\\.jpg$", "").hashCode() & 0x7F7F7F) | 0x404040;
        if (path.startsWith("/img/photo/") || path.startsWith("/img/shop/")) {
            int scale = name.endsWith("_s.jpg") ? 1 : name.endsWith("_l.jpg") ? 8 : 4;
            return png(120 * scale, 90 * scale, colour);
        }
        if (path.startsWith("/img/icon/") || path.startsWith("/img/badge/")) {
            return png(48, 48, colour);
        }
        if (path.startsWith("/img/doc/")) {
            return png(300, 60, colour);
        }
        return null;
    }

    /** A PNG filled with one ARGB colour. */
    static byte[] png(int w, int h, int argb) {
        byte[] raw = new byte[h * (1 + w * 4)];
        for (int y = 0; y < h; y++) {
            int row = y * (1 + w * 4);
            for (int x = 0; x < w; x++) {
                int i = row + 1 + x * 4;
                raw[i] = (byte) (argb >> 16);
                raw[i + 1] = (byte) (argb >> 8);
                raw[i + 2] = (byte) argb;
                raw[i + 3] = (byte) (argb >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(t);
        out.writeBytes(data);
        long c = crc.getValue();
        out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
