package com.drasaren.core.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Mints and checks Ed25519-signed licenses.
 *
 * <p>A license is one line: the Base64url (unpadded) payload, a {@code .}, and the Base64url
 * signature over the payload's bytes. The payload is UTF-8 text: email, edition, issued date and
 * the {@code CODE:ver,CODE:ver} entitlements, one per line.</p>
 */
public final class LicenseManager {

    /**
     * The public half of the signing key pair, an encoded (X.509) Ed25519 key. Only licenses signed
     * by its private half verify; that private key is kept by no file of this project.
     */
    public static final String PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEAvxSGMMSSkwJplg8rtrp0rdCXiaPVayIRwpZqhGKURuM=";

    /** The contacts module, which this program is; the bare-version form of sign covers it. */
    private static final String CONTACTS = "CON";
    private static final String ALGORITHM = "Ed25519";
    private static final String MALFORMED = "malformed license";

    /** A new Ed25519 signing key pair. */
    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    /**
     * The license for these fields, signed with {@code privateKey}, the bytes of an encoded
     * (PKCS#8) Ed25519 private key.
     */
    public static String sign(String email, String edition, String issued, Map<String, Integer> entitlements,
            byte[] privateKey) throws GeneralSecurityException {
        String codes = entitlements.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(","));
        byte[] payload = String.join("\n", email, edition, issued, codes).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance(ALGORITHM);
        signer.initSign(KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        signer.update(payload);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return enc.encodeToString(payload) + "." + enc.encodeToString(signer.sign());
    }

    /** The license for the contacts module up to {@code majorVersion}. */
    public static String sign(String email, String edition, String issued, int majorVersion, byte[] privateKey)
            throws GeneralSecurityException {
        return sign(email, edition, issued, Map.of(CONTACTS, majorVersion), privateKey);
    }

    /** Reads {@code CODE:ver,CODE:ver} into a map, in the order written. */
    public static Map<String, Integer> parseEntitlements(String text) {
        Map<String, Integer> entitlements = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            String[] codeAndVersion = part.split(":", 2);
            entitlements.put(codeAndVersion[0].strip(), Integer.parseInt(codeAndVersion[1].strip()));
        }
        return entitlements;
    }

    /**
     * The fields of {@code license} when it is signed by the key of {@link #PUBLIC_KEY_B64}.
     *
     * @throws GeneralSecurityException when the license is malformed or its signature does not match
     */
    public LicenseInfo verify(String license) throws GeneralSecurityException {
        String[] parts = license.strip().split("\\.", -1);
        if (parts.length != 2) {
            throw new GeneralSecurityException(MALFORMED);
        }
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getUrlDecoder().decode(parts[0]);
            signature = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException notBase64) {
            throw new GeneralSecurityException(MALFORMED);
        }
        PublicKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_B64)));
        Signature verifier = Signature.getInstance(ALGORITHM);
        verifier.initVerify(key);
        verifier.update(payload);
        boolean matches;
        try {
            matches = verifier.verify(signature);
        } catch (SignatureException wrongLength) {
            // A signature of the wrong length cannot match either.
            matches = false;
        }
        if (!matches) {
            throw new GeneralSecurityException("signature does not match");
        }
        String[] fields = new String(payload, StandardCharsets.UTF_8).split("\n", -1);
        if (fields.length != 4) {
            throw new GeneralSecurityException(MALFORMED);
        }
        return new LicenseInfo(fields[0], fields[1], fields[2], parseEntitlements(fields[3]));
    }

    /** The fields of a verified license. */
    public static final class LicenseInfo {
        private final String email;
        private final String edition;
        private final String issued;
        private final Map<String, Integer> entitlements;

        LicenseInfo(String email, String edition, String issued, Map<String, Integer> entitlements) {
            this.email = email;
            this.edition = edition;
            this.issued = issued;
            this.entitlements = entitlements;
        }

        /** The licensee's e-mail address. */
        public String getEmail() {
            return email;
        }

        /** The edition the license was sold as. */
        public String getEdition() {
            return edition;
        }

        /** The issue date, as written when the license was signed. */
        public String getIssued() {
            return issued;
        }

        /** The highest major version unlocked per module code, in the order signed. */
        public Map<String, Integer> getEntitlements() {
            return entitlements;
        }
    }
}
