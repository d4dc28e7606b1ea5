package com.drasaren.core.importer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Turns a contact file's bytes into text: by its byte-order mark, as UTF-8 when the bytes
 * are valid UTF-8, and as windows-1252 otherwise.
 */
public final class TextDecoder {

    /** The fallback for text that is not UTF-8: what Windows exports of Western-language contacts use. */
    private static final String FALLBACK = "windows-1252";

    private TextDecoder() {
    }

    /** A file's text, and the charset it was decoded with when that had to be guessed. */
    public static final class DecodedText {
        private final String text;
        private final String charset;

        DecodedText(String text, String charset) {
            this.text = text;
            this.charset = charset;
        }

        /** The decoded text, without a byte-order mark. */
        public String getText() {
            return text;
        }

        /** The guessed charset's name, or {@code null} when the bytes read unambiguously. */
        public String getCharset() {
            return charset;
        }
    }

    /** The text of the file's first {@code maxBytes} bytes at most. */
    public static String readHead(Path path, int maxBytes) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return decode(in.readNBytes(maxBytes), true).getText();
        }
    }

    /** The text of the whole file. */
    public static DecodedText readFile(Path path) throws IOException {
        return decode(Files.readAllBytes(path), false);
    }

    private static DecodedText decode(byte[] bytes, boolean head) {
        // The byte-order mark is dropped, so callers never see a leading U+FEFF.
        if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
            return new DecodedText(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8), null);
        }
        if (startsWith(bytes, 0xFF, 0xFE)) {
            return new DecodedText(new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE), null);
        }
        if (startsWith(bytes, 0xFE, 0xFF)) {
            return new DecodedText(new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE), null);
        }
        // A UTF-8 character never needs more chars than bytes, so the buffer cannot overflow.
        CharBuffer out = CharBuffer.allocate(bytes.length);
        // A head may end inside a character: without end of input, the decoder leaves that
        // sequence unread instead of reporting it as malformed.
        if (!StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes), out, !head).isError()) {
            return new DecodedText(out.flip().toString(), null);
        }
        return new DecodedText(new String(bytes, Charset.forName(FALLBACK)), FALLBACK);
    }

    private static boolean startsWith(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((bytes[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
