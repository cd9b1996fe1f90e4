/*
 * Compares what the program reports about its HTTPS certificate with the certificate a client
 * actually receives on the https port, and drives each change through the REST API. The JDK and
 * Bouncy Castle parse the certificates and requests, and signed() acts as a small CA for imports.
 * Each test that changes the certificate waits for the restart before fetching the served one
 * again; the self-signed test restores the default before it ends.
 */
package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.codehaus.jackson.JsonNode;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The HTTPS certificate of the running program: its info and CSR, a new self-signed one, the
 * default restored, and one signed for the CSR imported; each change restarts the program, which
 * then serves the new certificate.
 */
public class CertificateJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	private static X509Certificate served() throws Exception {
		// Opens an HTTPS connection to the login-parameters path and takes the first certificate
		// of the chain the server sent.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + manager.https + "/ws/system/loginpara").openConnection();
		c.connect();
		X509Certificate cert = (X509Certificate) c.getServerCertificates()[0];
		c.disconnect();
		return cert;
	}

	/** the WSResponse in the script of an import reply */
	private static JsonNode imported(byte[] certificate) throws Exception {
		String html = new String(manager.multipart("/ws/system/importcert", "cerfile", certificate), StandardCharsets.UTF_8);
		// The import reply is an HTML page with the JSON inside a script, so the text from the
		// first '{' to the last '}' is parsed.
		return RunningManager.JSON.readTree(html.substring(html.indexOf('{'), html.lastIndexOf('}') + 1));
	}

	/** a PEM certificate for the subject and key, signed by a CA of its own */
	private static byte[] signed(X500Name subject, SubjectPublicKeyInfo key) throws Exception {
		// A fresh 2048-bit RSA key pair acts as the CA on each call; the serial is the current
		// time in ms, and the validity runs from one day (86400000 ms) before now to 30 days
		// after.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair ca = gen.generateKeyPair();
		long now = System.currentTimeMillis();
		byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 30 * 86400000L), subject, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
		// The DER bytes are encoded with the MIME Base64 encoder, which breaks lines at 76
		// characters, and are wrapped in the PEM certificate markers.
		return ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n")
				.getBytes(StandardCharsets.US_ASCII);
	}

	private static PKCS10CertificationRequest csr() throws Exception {
		// The CSR comes back as raw PEM text, which PEMParser reads as a PKCS#10 request.
		String pem = new String(manager.call("GET", "/ws/system/csr", null, null), StandardCharsets.US_ASCII);
		return (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
	}

	@Test
	public void theInfoAndTheCsrDescribeTheServedCertificate() throws Exception {
		X509Certificate cert = served();
		// Builds the SHA-1 fingerprint as colon-separated upper-case hex pairs, the form certinfo
		// reports; for example the bytes 0x0A and 0xFF give 0A:FF.
		StringBuilder sha1 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
			sha1.append(sha1.length() == 0 ? "" : ":").append(String.format("%02X", b));
		}
		JsonNode info = manager.get("/ws/system/certinfo").get("resp");
		assertEquals(sha1.toString(), info.get("fingerprints").get("sha1FingerPrint").getTextValue());
		assertEquals("KX Manager", info.get("issuedTo").get("CN").getTextValue());
		// The CSR must carry the key of the certificate being served, compared as encoded
		// SubjectPublicKeyInfo bytes.
		assertArrayEquals(cert.getPublicKey().getEncoded(), csr().getSubjectPublicKeyInfo().getEncoded());
	}

	@Test
	public void aNewSelfSignedCertificateIsServedAndTheDefaultComesBack() throws Exception {
		// The subject is the URL-encoded /CN=fresh/O=KXTest; the reply already describes the new
		// certificate, before the restart serves it.
		JsonNode info = manager.put("/ws/system/cert?subject=%2FCN%3Dfresh%2FO%3DKXTest", null).get("resp");
		assertEquals("fresh", info.get("issuedTo").get("CN").getTextValue());
		manager.awaitRestart(60000);
		assertTrue(served().getSubjectX500Principal().getName().contains("CN=fresh"));
		// The length of the RSA modulus gives the size of the new key.
		assertEquals(2048, ((RSAPublicKey) served().getPublicKey()).getModulus().bitLength());

		assertEquals("KX Manager", manager.put("/ws/system/restorecert", null).get("resp").get("issuedTo").get("CN").getTextValue());
		manager.awaitRestart(60000);
		assertTrue(served().getSubjectX500Principal().getName().contains("CN=KX Manager"));
	}

	@Test
	public void aCertificateSignedForTheCsrIsImportedAndServed() throws Exception {
		PKCS10CertificationRequest csr = csr();
		// The CSR's own subject and key are signed, so the certificate fits the key the program
		// holds; the reply names the test CA as issuer.
		JsonNode reply = imported(signed(csr.getSubject(), csr.getSubjectPublicKeyInfo()));
		assertEquals(0, reply.get("ec").getIntValue());
		assertEquals("Test CA", reply.get("resp").get("issuedBy").get("CN").getTextValue());
		manager.awaitRestart(60000);
		assertEquals("CN=Test CA", served().getIssuerX500Principal().getName());
	}

	@Test
	public void aForeignOrBrokenCertificateOrNoSubjectIsRefused() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		// Signed the same way, but for a freshly generated key the program does not hold.
		byte[] foreign = signed(new X500Name("CN=other"), SubjectPublicKeyInfo.getInstance(gen.generateKeyPair().getPublic().getEncoded()));
		assertEquals(36, imported(foreign).get("ec").getIntValue());
		assertEquals(35, imported("no certificate".getBytes(StandardCharsets.US_ASCII)).get("ec").getIntValue());
		assertEquals(30, manager.put("/ws/system/cert", null).get("ec").getIntValue());
	}
}
