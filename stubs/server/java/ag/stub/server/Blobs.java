package ag.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The small binary files the stub server hands out, generated in memory once. */
final class Blobs {
    static final byte[] PNG = png(16, 9);
    static final byte[] TS = ts(20, 0);
    /** A channel's transport stream: two minutes of metadata samples, so a player's position runs. */
    static final byte[] LIVE_TS = ts(122, 120);
    static final byte[] MP4 = mp4();
    static final byte[] APK = apk();
    static final String APK_MD5 = md5(APK);
    private static byte[] speedTest;

    private Blobs() {
    }

    static synchronized byte[] speedTest() {
        if (speedTest == null) {
            speedTest = new byte[4 * 1024 * 1024];
            new Random(1).nextBytes(speedTest);
        }
        return speedTest;
    }

    /** LIVE_TS, plus one audio track for each ISO 639-2 code of languages (none: LIVE_TS itself). */
    static byte[] liveTs(java.util.List<String> languages) {
        return languages.isEmpty() ? LIVE_TS : ts(122 + languages.size(), 120, languages.toArray(new String[0]));
    }

    /** A grey RGB image. */
    private static byte[] png(int w, int h) {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w * 3; x++) raw[y * (1 + w * 3) + 1 + x] = (byte) 0x80;
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[1024];
        int n = d.deflate(buf);
        byte[] idat = java.util.Arrays.copyOf(buf, n);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        byte[] ihdr = new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * MPEG-TS: a PAT and a PMT naming one ID3 metadata stream (so a player finds its tracks and
     * prepares; it needs no decoder for them), an empty ID3 tag at each of the first
     * `seconds` seconds, then null packets. Each of `audio` (ISO 639-2 codes) adds an MPEG-1 audio
     * stream with that language to the PMT (PIDs 0x102 on) and, after the ID3 tags, one PES with a
     * silent Layer II frame (mono, 48 kHz, 32 kbit/s), so a player learns the track's format.
     */
    private static byte[] ts(int packets, int seconds, String... audio) {
        byte[] b = new byte[188 * packets];
        for (int i = 0; i < packets; i++) {
            int o = i * 188;
            b[o] = 0x47;
            b[o + 1] = 0x1F;
            b[o + 2] = (byte) 0xFF;
            b[o + 3] = 0x10;
            java.util.Arrays.fill(b, o + 4, o + 188, (byte) 0xFF);
        }
        section(b, 0, 0x000, new int[]{0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xE1, 0x00});
        int[] pmt = java.util.Arrays.copyOf(new int[]{0x02, 0xB0, 0x12 + 11 * audio.length, 0x00, 0x01, 0xC1, 0x00, 0x00,
                0xE1, 0x01, 0xF0, 0x00, 0x15, 0xE1, 0x01, 0xF0, 0x00}, 17 + 11 * audio.length);
        for (int j = 0; j < audio.length; j++) {
            // stream type 3 (MPEG-1 audio) with an ISO 639 language descriptor (tag 0x0A)
            int[] es = {0x03, 0xE1, 0x02 + j, 0xF0, 0x06, 0x0A, 0x04, audio[j].charAt(0), audio[j].charAt(1), audio[j].charAt(2), 0x00};
            System.arraycopy(es, 0, pmt, 17 + 11 * j, 11);
            int o = 188 * (2 + seconds + j);
            int[] pes = {0x47, 0x41, 0x02 + j, 0x10, 0x00, 0x00, 0x01, 0xC0 + j, 0x00, 8 + 96, 0x84, 0x80, 0x05,
                    0x21, 0x00, 0x01, 0x00, 0x01, 0xFF, 0xFD, 0x14, 0xC0};
            for (int k = 0; k < pes.length; k++) b[o + k] = (byte) pes[k];
            java.util.Arrays.fill(b, o + pes.length, o + pes.length + 92, (byte) 0);
        }
        section(b, 188, 0x100, pmt);
        for (int i = 0; i < seconds; i++) {
            int o = 188 * (2 + i);
            long pts = 90000L * i;
            int[] pes = {0x47, 0x41, 0x01, 0x10 | (i & 0x0F), 0x00, 0x00, 0x01, 0xBD, 0x00, 18, 0x84, 0x80, 0x05,
                    (int) (0x21 | (pts >> 29 & 0x0E)), (int) (pts >> 22 & 0xFF), (int) (pts >> 14 & 0xFE | 1),
                    (int) (pts >> 7 & 0xFF), (int) (pts << 1 & 0xFE | 1), 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};
            for (int k = 0; k < pes.length; k++) b[o + k] = (byte) pes[k];
        }
        return b;
    }

    /** Writes a PSI section with its MPEG-2 CRC as the packet at o (payload unit start, pointer 0). */
    private static void section(byte[] b, int o, int pid, int[] sec) {
        b[o + 1] = (byte) (0x40 | pid >> 8);
        b[o + 2] = (byte) pid;
        b[o + 4] = 0;
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < sec.length; i++) {
            b[o + 5 + i] = (byte) sec[i];
            crc ^= sec[i] << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) b[o + 5 + sec.length + i] = (byte) (crc >>> (24 - 8 * i));
    }


    /**
     * A 10-second MP4 whose one track is a timed-text (tx3g) track with one empty sample: a player
     * reads it, needs no codec for it, and plays it for its whole length.
     */
    private static byte[] mp4() {
        int scale = 1000, dur = 10000;
        byte[] ftyp = box("ftyp", cat(ascii("isom"), i32(0x200), ascii("isommp41")));
        byte[] matrix = cat(i32(0x10000), i32(0), i32(0), i32(0), i32(0x10000), i32(0), i32(0), i32(0), i32(0x40000000));
        byte[] mvhd = box("mvhd", cat(i32(0), i32(0), i32(0), i32(scale), i32(dur), i32(0x10000), new byte[]{1, 0},
                new byte[10], matrix, new byte[24], i32(2)));
        byte[] tkhd = box("tkhd", cat(i32(7), i32(0), i32(0), i32(1), i32(0), i32(dur), new byte[8], new byte[8], matrix, i32(0), i32(0)));
        byte[] mdhd = box("mdhd", cat(i32(0), i32(0), i32(0), i32(scale), i32(dur), new byte[]{0x55, (byte) 0xc4, 0, 0}));
        byte[] hdlr = box("hdlr", cat(i32(0), i32(0), ascii("text"), new byte[12], new byte[1]));
        byte[] tx3g = box("tx3g", cat(new byte[6], new byte[]{0, 1}, i32(0), new byte[]{0, 0}, i32(0), new byte[8], new byte[12]));
        byte[] stsd = box("stsd", cat(i32(0), i32(1), tx3g));
        byte[] stts = box("stts", cat(i32(0), i32(1), i32(1), i32(dur)));
        byte[] stsc = box("stsc", cat(i32(0), i32(1), i32(1), i32(1), i32(1)));
        byte[] stsz = box("stsz", cat(i32(0), i32(0), i32(1), i32(2)));
        int moovSize = 8 + mvhd.length + 8 + tkhd.length + 8 + mdhd.length + hdlr.length + 8 + 8
                + stsd.length + stts.length + stsc.length + stsz.length + 20;
        byte[] stco = box("stco", cat(i32(0), i32(1), i32(ftyp.length + moovSize + 8)));
        byte[] stbl = box("stbl", cat(stsd, stts, stsc, stsz, stco));
        byte[] moov = box("moov", cat(mvhd, box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, box("minf", stbl)))))));
        return cat(ftyp, moov, box("mdat", new byte[2]));
    }

    private static byte[] box(String type, byte[] body) {
        return cat(i32(8 + body.length), ascii(type), body);
    }

    private static byte[] i32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** A zip archive standing for the update package; fixed entry times keep its MD5 stable. */
    private static byte[] apk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                ZipEntry e = new ZipEntry("META-INF/MANIFEST.MF");
                e.setTime(0);
                zip.putNextEntry(e);
                zip.write("Manifest-Version: 1.0\nCreated-By: stub server\n".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
