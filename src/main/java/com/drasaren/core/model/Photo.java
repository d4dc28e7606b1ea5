package com.drasaren.core.model;

import java.util.Base64;
import java.util.Locale;

/**
 * A reference to a contact's photo: either embedded image bytes (from a
 * {@code BASE64} value) or a linked image URL.
 *
 * <p>The bytes are held base64-encoded without whitespace. {@link #mediaType()}
 * is a bare, upper-case media subtype without the {@code image/} prefix (e.g.
 * {@code JPEG}, {@code PNG}, {@code GIF}), or blank when none was given.
 */
public record Photo(String mediaType, String data, String url) {

	public Photo {
		mediaType = normalizeType(mediaType);
		// data is not stripped, because fromBase64 has already removed all whitespace.
		data = data == null ? "" : data;
		url = url == null ? "" : url.strip();
	}

	/** An embedded photo from a {@code BASE64} value, kept in its encoded form. */
	public static Photo fromBase64(String mediaType, String valueData) {
		if (valueData == null) {
			return null;
		}
		// The basic decoder rejects whitespace, so the line breaks of folded vCard values are
		// removed first.
		String stripped = valueData.replaceAll("\\s", "");
		if (stripped.isEmpty()) {
			return null;
		}
		try {
			byte[] decoded = Base64.getDecoder().decode(stripped);
			if (decoded.length == 0) {
				return null;
			}
			// Re-encoding stores the canonical padded form with no whitespace, which
			// decodedLength() depends on.
			return new Photo(mediaType, Base64.getEncoder().encodeToString(decoded), "");
		}
		catch (IllegalArgumentException badBase64) {
			// Malformed payload: drop the photo rather than fail the contact.
			return null;
		}
	}

	/** A linked photo, kept as its URL. */
	public static Photo fromUrl(String mediaType, String valueUrl) {
		if (valueUrl == null || valueUrl.isBlank()) {
			return null;
		}
		return new Photo(mediaType, "", valueUrl);
	}

	/** True when the photo carries embedded image bytes (base64 {@link #data()}). */
	public boolean hasData() {
		return !data.isEmpty();
	}

	/** Approximate decoded size in bytes; 0 when there is no embedded data. */
	public int decodedLength() {
		if (data.isEmpty()) {
			return 0;
		}
		int padding = data.endsWith("==") ? 2 : data.endsWith("=") ? 1 : 0;
		// For example, "aGk=" has length 4, giving 3 − 1 = 2 bytes. This is exact only for
		// canonical padded data.
		return (data.length() / 4) * 3 - padding;
	}

	/** Strips quotes and a leading {@code image/}, upper-cases the subtype and maps JPG/PJPEG to JPEG. */
	static String normalizeType(String raw) {
		if (raw == null) {
			return "";
		}
		String t = raw.strip().replace("\"", "").toUpperCase(Locale.ROOT);
		if (t.startsWith("IMAGE/")) {
			t = t.substring("IMAGE/".length());
		}
		// This makes IMAGE/JPG, "jpg" and PJPEG all compare equal to JPEG.
		if (t.equals("JPG") || t.equals("PJPEG")) {
			t = "JPEG";
		}
		return t;
	}

	/**
	 * Choose the better of two photo references for merging: prefer the one
	 * with embedded bytes, then the larger payload (the first on a tie).
	 * Returns {@code null} only when both inputs are {@code null}.
	 */
	public static Photo pick(Photo a, Photo b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// An embedded photo always beats a linked one, whatever its size.
		if (a.hasData() != b.hasData()) {
			return a.hasData() ? a : b;
		}
		// Two linked photos both have length 0, so a is kept.
		return b.decodedLength() > a.decodedLength() ? b : a;
	}
}
