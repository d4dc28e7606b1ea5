package com.drasaren.core.model;

import java.util.Arrays;
import java.util.List;

/**
 * A structured vCard personal name (the five {@code N} components).
 *
 * <p>The components are held in a fixed order:
 * {@code family; given; middle; prefix; suffix}. Any component may be blank.
 *
 * <p>All components are stored trimmed; blanks are empty strings, never
 * {@code null}.
 */
public record PersonName(String family, String given, String middle, String prefix, String suffix) {

	/** The all-blank name, used when a source supplies no {@code N} field. */
	public static final PersonName EMPTY = new PersonName("", "", "", "", "");

	/**
	 * Null components become "", so equals(), isEmpty() and matches() never see null.
	 */
	public PersonName {
		family = clean(family);
		given = clean(given);
		middle = clean(middle);
		prefix = clean(prefix);
		suffix = clean(suffix);
	}

	private static String clean(String s) {
		return s == null ? "" : s.strip();
	}

	/** The five components in fixed vCard {@code N} order: family, given, middle, prefix, suffix. */
	public List<String> toList() {
		return List.of(family, given, middle, prefix, suffix);
	}

	/** True when every component is blank (no usable structured name). */
	public boolean isEmpty() {
		return family.isEmpty() && given.isEmpty() && middle.isEmpty()
				&& prefix.isEmpty() && suffix.isEmpty();
	}

	/**
	 * Split a display name heuristically into given + family: the last
	 * whitespace-separated token is the family name, the rest is given. A
	 * single-token name is treated as the given name. Blank input yields
	 * {@link #EMPTY}.
	 */
	public static PersonName parse(String displayName) {
		if (displayName == null || displayName.isBlank()) {
			return EMPTY;
		}
		// The input is stripped before splitting on whitespace runs, so no token is empty. For
		// example, "Mary Ann  Smith" gives family "Smith" and given "Mary Ann".
		String[] parts = displayName.strip().split("\\s+");
		if (parts.length == 1) {
			return new PersonName("", parts[0], "", "", "");
		}
		// Given-name tokens are rejoined with single spaces, so inner spacing is normalized.
		String given = String.join(" ", Arrays.copyOf(parts, parts.length - 1));
		return new PersonName(parts[parts.length - 1], given, "", "", "");
	}

	/**
	 * Render a readable display name in given-middle-family order with any prefix/
	 * suffix omitted. Empty components are skipped (no doubled spaces).
	 */
	public String displayName() {
		StringBuilder sb = new StringBuilder();
		// Prefix and suffix are left out. parse(x).displayName() returns x with its whitespace
		// collapsed.
		for (String part : new String[] { given, middle, family }) {
			if (part.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/** Component-wise equality, ignoring case. */
	public boolean matches(PersonName other) {
		// other must not be null. Unlike equals(), this ignores case.
		return family.equalsIgnoreCase(other.family) && given.equalsIgnoreCase(other.given)
				&& middle.equalsIgnoreCase(other.middle) && prefix.equalsIgnoreCase(other.prefix)
				&& suffix.equalsIgnoreCase(other.suffix);
	}
}
