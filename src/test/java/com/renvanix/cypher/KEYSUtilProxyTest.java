/*
 * Exercises the static KEYSUtilProxy calls end to end. Key generation is checked by encrypting
 * with the returned public key and decrypting through decriptCardKey. Signatures are checked
 * against a PEM key written to a temp file and loaded by savePKey. The first test needs keys not
 * yet generated, so it depends on the state KEYSUtilProxy holds when the tests start.
 */
package com.renvanix.cypher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import org.junit.Test;

public class KEYSUtilProxyTest {

	@Test
	public void genKeysThenDecryptsCardKey() throws Exception {
		assertTrue(KEYSUtilProxy.isNeedGenKeys());
		byte[] pub = Base64.getDecoder().decode(KEYSUtilProxy.genKeys());
		assertFalse(KEYSUtilProxy.isNeedGenKeys());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// genKeys returns Base64 of an X.509-encoded RSA public key, which is why
		// X509EncodedKeySpec can rebuild it; the card key is encrypted with PKCS#1 v1.5 padding.
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub)));
		byte[] sData = cipher.doFinal("card key 0123".getBytes(UTF_8));
		assertEquals("card key 0123", KEYSUtilProxy.decriptCardKey(Base64.getEncoder().encodeToString(sData)));
		// Empty input yields null instead of throwing.
		assertNull(KEYSUtilProxy.decriptCardKey(""));
	}

	@Test
	public void verifiesSignatureUnderSavedKey() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		File pem = File.createTempFile("pub", ".pem");
		// MIME encoding wraps the Base64 into lines, giving a standard PEM body between the header
		// lines.
		Files.write(pem.toPath(), ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(
				pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n").getBytes(UTF_8));
		KEYSUtilProxy.savePKey(pem.getPath());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(pair.getPrivate());
		signer.update("pay 100".getBytes(UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		assertTrue(KEYSUtilProxy.rsa_pk_verify("pay 100", signature));
		// The same signature over a changed message must fail.
		assertFalse(KEYSUtilProxy.rsa_pk_verify("pay 900", signature));
		pem.delete();
	}

	@Test
	public void readsCardICCID() {
		assertEquals("89860012345678901234", KEYSUtilProxy.getCardICCID());
	}
}
