/*
 * Runs the license commands through Main.main and checks what they print. Keygen writes a key file
 * and prints the public key last, and sign prints licenses in both entitlement forms whose
 * payloads verify against that key. Verify rejects them, because it checks only against the key
 * embedded in LicenseManager. A plain test covers how entitlement text is parsed.
 */
package com.drasaren.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasaren.core.cli.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCommandsTest {

    @TempDir
    Path dir;

    /**
     * Swaps System.out for a UTF-8 capture stream and restores it in finally even if main throws.
     * Returns the output with surrounding whitespace removed.
     */
    private static String run(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8).strip();
    }

    /** The payload of a license after checking its signature against the keygen's public key. */
    private static String checkedPayload(String license, String publicKey) throws Exception {
        // Splits the license into payload and signature, both unpadded Base64url, as
        // LicenseManager writes them.
        String[] parts = license.split("\\.");
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update(payload);
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[1])));
        return new String(payload, StandardCharsets.UTF_8);
    }

    @Test
    void signedLicensesCarryTheirFieldsAndVerifyOnlyAgainstTheEmbeddedKey() throws Exception {
        // The key path lies in a folder that does not exist yet.
        String key = dir.resolve("keys/dev.key").toString();
        String[] keygen = run("license-keygen", key).split("\\R");
        // The last printed line is taken as the public key in standard Base64.
        String publicKey = keygen[keygen.length - 1];

        String mapForm = run("license-sign", key, "a@example.com", "pro", "2026-12-01", "CON:1,EML:2");
        assertEquals("a@example.com\npro\n2026-12-01\nCON:1,EML:2", checkedPayload(mapForm, publicKey));
        // A bare number signs the contacts module, so "3" becomes CON:3.
        String bareForm = run("license-sign", key, "b@example.com", "basic", "2026-12-02", "3");
        assertEquals("b@example.com\nbasic\n2026-12-02\nCON:3", checkedPayload(bareForm, publicKey));

        // The development key differs from PUBLIC_KEY_B64, so a well-formed license still fails.
        assertEquals("INVALID: signature does not match", run("license-verify", mapForm));
        assertEquals("INVALID: malformed license", run("license-verify", "abc"));
        // "abc" has no dot and "a.b.c" has two, so the split leaves one or three parts, and verify
        // needs exactly two.
        assertEquals("INVALID: malformed license", run("license-verify", "a.b.c"));
    }

    @Test
    void entitlementsAreReadInOrderWithTheirPartsStripped() {
        // Map.of equality ignores order; the spaces around codes and numbers must be stripped.
        assertEquals(Map.of("EML", 2, "CON", 1), LicenseManager.parseEntitlements(" EML : 2 ,CON:1"));
        // The order of keySet shows that entries keep the order written.
        assertEquals("[EML, CON]", LicenseManager.parseEntitlements("EML:2,CON:1").keySet().toString());
    }
}
