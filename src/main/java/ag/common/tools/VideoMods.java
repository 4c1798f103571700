/*
 * Named video modes, each parsed case-insensitively from text by fromString; null or unrecognised
 * text falls back to UDP instead of failing.
 */
package ag.common.tools;

public enum VideoMods {
    HLS("HLS"),
    UDP("UDP"),
    COMPRESS("COMPRESS");

    private final String text;

    private VideoMods(final String text) {
        this.text = text;
    }

    public static VideoMods fromString(String text) {
        if (text != null) {
            for (VideoMods b : VideoMods.values()) {
                if (text.equalsIgnoreCase(b.text)) {
                    return b;
                }
            }
        }
        return UDP;
    }
}
