package com.drasaren.core.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A normalized read-only contact record.
 *
 * <p>{@code fingerprint()} is a stable content hash of the core identity fields.
 *
 * <p>Beyond the core identity fields there are optional "enrichment" fields
 * ({@code name}, {@code addresses}, {@code note}, {@code urls}, {@code photo}).
 * The six-field constructor leaves them at their defaults (empty / null).
 *
 * @param displayName full display name (vCard {@code FN}); may be blank
 * @param emails      email addresses in input order, de-duplicated
 * @param phones      phone numbers in input order, de-duplicated
 * @param uid         vCard {@code UID}; may be blank
 * @param organization vCard {@code ORG}; may be blank
 * @param title       vCard {@code TITLE}; may be blank
 * @param name        structured vCard {@code N}; {@link PersonName#EMPTY} when unknown
 * @param addresses   structured vCard {@code ADR} entries; empty when unknown
 * @param note        free-text vCard {@code NOTE}; may be blank
 * @param urls        vCard {@code URL} values; empty when unknown
 * @param photo       embedded or linked image; {@code null} when unknown
 */
public record Contact(String displayName, Set<String> emails, Set<String> phones, String uid, String organization,
                      String title, PersonName name, List<PostalAddress> addresses, String note, Set<String> urls,
                      Photo photo) {

	/**
	 * The parameters are normalized first and then assigned, so every stored field is non-null and
	 * stripped.
	 */
	public Contact(String displayName, Set<String> emails, Set<String> phones, String uid, String organization, String title,
			PersonName name, List<PostalAddress> addresses, String note, Set<String> urls, Photo photo) {
		displayName = displayName == null ? "" : displayName.strip();
		uid = uid == null ? "" : uid.strip();
		organization = organization == null ? "" : organization.strip();
		title = title == null ? "" : title.strip();
		emails = normalizeSet(emails, s -> s.toLowerCase(Locale.ROOT));
		phones = normalizeSet(phones, Contact::normalizePhone);
		// The name is compared with the split of the already-stripped display name, using
		// case-sensitive equality. A name equal to that split is stored as EMPTY, and
		// resolvedName() rebuilds it.
		if (name == null || name.equals(PersonName.parse(displayName))) {
			name = PersonName.EMPTY; // keep the record small when it adds no information
		}
		note = note == null ? "" : note.strip();
		urls = normalizeSet(urls, Contact::stripTrailingSlashes);
		// Addresses are folded by key, blank ones are dropped, and the result is immutable.
		addresses = mergeAddresses(addresses);
		this.displayName = displayName;
		this.emails = emails;
		this.phones = phones;
		this.uid = uid;
		this.organization = organization;
		this.title = title;
		this.name = name;
		this.addresses = addresses;
		this.note = note;
		this.urls = urls;
		this.photo = photo;
	}

	/** The six-component contact, with no enrichment and no photo. */
	public Contact(String displayName, Set<String> emails, Set<String> phones, String uid, String organization,
			String title) {
		this(displayName, emails, phones, uid, organization, title, null, null, null, null, null);
	}

	/** The structured name to use: the stored one, or a split of the display name when absent. */
	public PersonName resolvedName() {
		return name.isEmpty() ? PersonName.parse(displayName) : name;
	}

	/** Whether the contact has anything beyond the core identity fields. */
	public boolean hasData() {
		// The structured name and the core fields are not counted here.
		return !organization.isBlank() || !title.isBlank() || !addresses.isEmpty()
				|| !note.isBlank() || !urls.isEmpty() || photo != null;
	}

	private static Set<String> normalizeSet(Set<String> in, Function<String, String> key) {
		Set<String> out = new LinkedHashSet<>();
		Set<String> seen = new HashSet<>();
		if (in != null) {
			for (String v : in) {
				if (v == null) {
					continue;
				}
				String t = v.strip();
				if (t.isEmpty()) {
					continue;
				}
				String k = key.apply(t);
				// A value whose key is empty is always kept and never de-duplicated, for example a
				// phone with fewer than seven digits. Otherwise only the first value per key
				// survives. The stripped original is stored, not the key.
				if (k.isEmpty() || seen.add(k)) {
					out.add(t);
				}
			}
		}
		return Collections.unmodifiableSet(out);
	}

	/** Digits only, at most the last ten; empty when fewer than seven digits. */
	private static String normalizePhone(String raw) {
		// Strip everything but digits so "(555) 123-4567" and "555 123 4567" collide.
		String digits = raw.replaceAll("\\D", "");
		// For example, "+1 (555) 123-4567" becomes 15551234567 and then 5551234567. Numbers with
		// and without the leading country code collide.
		return digits.length() < 7 ? "" : digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
	}

	/**
	 * Strip outer whitespace and trailing {@code /} characters from a URL string, so
	 * that URLs that are equivalent up to a trailing slash collide after normalization.
	 */
	public static String stripTrailingSlashes(String url) {
		String out = url.strip();
		while (out.endsWith("/")) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}

	/**
	 * De-duplicate on the structured address identity ({@link PostalAddress#key()}),
	 * folding parts that differ only in casing/whitespace and merging their type labels.
	 * Order of first appearance is preserved. Blank addresses are dropped.
	 */
	private static List<PostalAddress> mergeAddresses(List<PostalAddress> in) {
		Map<String, PostalAddress> merged = new LinkedHashMap<>();
		if (in != null) {
			for (PostalAddress a : in) {
				if (a == null || a.isBlank()) {
					continue;
				}
				// The first address's spelling wins. Later duplicates only add their type labels.
				merged.merge(a.key(), a, (prev, next) -> prev.withTypes(next.types()));
			}
		}
		return List.copyOf(merged.values());
	}

	/** Distinct email keys (lower-cased), ordered for stable consumption. */
	public Set<String> emailKeys() {
		// Emails are already unique ignoring case, so the sorted set gives an order that does not
		// depend on input order.
		return emails.stream().map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toCollection(TreeSet::new));
	}

	/** Distinct phone keys (digits-normalized). */
	public Set<String> phoneKeys() {
		Set<String> out = new TreeSet<>();
		for (String p : phones) {
			String d = p.replaceAll("\\D", "");
			if (d.length() < 7) {
				continue;
			}
			// This repeats normalizePhone. Short numbers stay in phones but produce no key.
			out.add(d.length() > 10 ? d.substring(d.length() - 10) : d);
		}
		return out;
	}

	/**
	 * Identity keys for duplicate correlation: email keys prefixed {@code e:},
	 * phone keys prefixed {@code p:}. When there is neither, the normalized
	 * display name prefixed {@code n:} is used instead.
	 */
	public Set<String> indexKeys() {
		Set<String> keys = new TreeSet<>();
		for (String e : emailKeys()) {
			keys.add("e:" + e);
		}
		for (String p : phoneKeys()) {
			keys.add("p:" + p);
		}
		// The name key is used only when there is no email or phone key. A contact whose only
		// phone is short still falls back to its name.
		if (keys.isEmpty() && !displayName.isBlank()) {
			keys.add("n:" + displayName.toLowerCase(Locale.ROOT).replaceAll("\\s+", " "));
		}
		return keys;
	}

	/**
	 * Merge another record into this one. The longer display name wins (this one
	 * on a tie), and the structured name follows it unless that side has none.
	 * Emails, phones, addresses and URLs are unioned; uid, organization and title
	 * prefer whichever side has content (the longer one when both do); the note
	 * is this one's unless blank; the better photo is kept.
	 */
	public Contact merge(Contact other) {
		LinkedHashSet<String> em = new LinkedHashSet<>(this.emails);
		em.addAll(other.emails);
		LinkedHashSet<String> ph = new LinkedHashSet<>(this.phones);
		ph.addAll(other.phones);
		// A blank display name always loses to a non-blank one. On equal length this side is kept.
		boolean takeOther = this.displayName.isBlank() ? !other.displayName.isBlank()
				: other.displayName.length() > this.displayName.length();
		String fn = takeOther ? other.displayName : this.displayName;
		PersonName mergedName = takeOther ? (other.name.isEmpty() ? this.name : other.name)
				: (this.name.isEmpty() ? other.name : this.name);
		List<PostalAddress> allAddresses = new ArrayList<>(this.addresses);
		allAddresses.addAll(other.addresses);
		LinkedHashSet<String> allUrls = new LinkedHashSet<>(this.urls);
		allUrls.addAll(other.urls);
		// The result passes through the canonical constructor, so the unions are de-duplicated by
		// key again and addresses are refolded.
		return new Contact(fn, em, ph, pickLonger(this.uid, other.uid),
				pickLonger(this.organization, other.organization), pickLonger(this.title, other.title),
				mergedName, allAddresses, this.note.isBlank() ? other.note : this.note, allUrls,
				Photo.pick(this.photo, other.photo));
	}

	private static String pickLonger(String a, String b) {
		if (a == null || a.isBlank()) {
			return b == null ? "" : b;
		}
		if (b == null || b.isBlank()) {
			return a;
		}
		// When the lengths are equal, a is kept.
		return b.length() > a.length() ? b : a;
	}

	/**
	 * A stable, content-addressed identity hash (SHA-256, hex) over the display
	 * name, email keys, phone keys and uid.
	 */
	public String fingerprint() {
		// Keys are sorted and fields are joined with "|", so the hash does not depend on input
		// order. Enrichment fields do not affect it.
		String basis = displayName.toLowerCase(Locale.ROOT) + "|" + String.join(",", emailKeys()) + "|"
				+ String.join(",", phoneKeys()) + "|" + uid.toLowerCase(Locale.ROOT);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] out = md.digest(basis.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(64);
			for (byte b : out) {
				// Masking with 0xF handles negative bytes. Each byte becomes two lowercase hex
				// digits, giving 64 characters.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// The Java platform requires SHA-256, so this checked failure is wrapped as unchecked.
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	public boolean isEmpty() {
		// Only the core fields count. A contact with just an organization or note is still empty.
		return displayName.isBlank() && emails.isEmpty() && phones.isEmpty() && uid.isBlank();
	}
}
