/*
 * Checks the accessors of JFSCX509Certificate against DER certificates read from disk. The tests
 * cover ICP-Brasil personal data in both encodings, the results when extensions are absent, the
 * validity, key-usage and self-signed checks, and the display strings. Every test builds fresh
 * instances through one loader, so the tests share no state and can run in any order. The paths
 * are relative, so the working directory must be the module root.
 */
package br.gov.talvonia.util.security.certificacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * JFSCX509Certificate over the fixtures' certificates: signer1 carries the ICP-Brasil otherName as
 * an OCTET STRING, signer2 as a UTF8String, signer3 is expired, ca is self-signed and
 * semextensoes has no extensions at all.
 */
public class JFSCX509CertificateTest {

	/**
	 * Parses src/test/resources/<nome>.der with the JDK's X.509 CertificateFactory and wraps it
	 * through JFSCX509Certificate.getInstance; the finally block closes the stream even when
	 * parsing throws.
	 */
	private static JFSCX509Certificate certificado(String nome) throws Exception {
		InputStream oIn = new FileInputStream("src/test/resources/" + nome + ".der");
		try {
			return JFSCX509Certificate.getInstance((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(oIn));
		} finally {
			oIn.close();
		}
	}

	@Test
	public void dadosIcpBrasilNasDuasFormas() throws Exception {
		JFSCX509Certificate oOctetos = certificado("signer1");
		assertEquals("12345678909", oOctetos.getStrCPF());
		assertEquals("12345678901", oOctetos.getStrPISPASEP());
		assertEquals("000001234567890", oOctetos.getStrRG());
		assertEquals("SSP/SC", oOctetos.getStrOrgaoEmissor());
		// Only the day, month and year of the birth date are compared, formatted in the JVM's
		// default time zone.
		assertEquals("25/12/1980", new SimpleDateFormat("dd/MM/yyyy").format(oOctetos.getDataNascimento().getTime()));

		JFSCX509Certificate oTexto = certificado("signer2");
		assertEquals("45678912305", oTexto.getStrCPF());
		assertEquals("98765432109", oTexto.getStrPISPASEP());
		assertEquals("000000009876543", oTexto.getStrRG());
		assertEquals("DETRAN", oTexto.getStrOrgaoEmissor());
		assertEquals("01/02/1975", new SimpleDateFormat("dd/MM/yyyy").format(oTexto.getDataNascimento().getTime()));
	}

	@Test
	public void extensoesAusentes() throws Exception {
		JFSCX509Certificate oCert = certificado("semextensoes");
		// With no extensions at all, the CPF and the CRL distribution point come back as null, but
		// the key-usage text comes back as an empty string rather than null.
		assertNull(oCert.getStrCPF());
		assertNull(oCert.getCrlDistributionPoint());
		assertEquals("", oCert.getStrUsosChaves());
	}

	@Test
	public void verificacoesDeValidadeUsoEAssinatura() throws Exception {
		assertTrue(certificado("signer1").hasValidDate());
		assertFalse(certificado("signer3").hasValidDate());
		assertTrue(certificado("signer1").isDigitalSignatureEnable());
		// signer2 is expected to lack the digitalSignature key-usage bit, while signer1 has it.
		assertFalse(certificado("signer2").isDigitalSignatureEnable());
		assertTrue(certificado("ca").isSelfSigned());
		assertFalse(certificado("signer1").isSelfSigned());
	}

	@Test
	public void auxiliaresDeExibicao() throws Exception {
		JFSCX509Certificate oCert = certificado("signer1");
		assertEquals("FULANO DE TAL:12345678909", oCert.getSubjectName());
		// getSubjectField takes the attribute prefix with its equals sign, as in "OU=".
		assertEquals("Pessoa Fisica A3", oCert.getSubjectField("OU="));
		assertEquals("Autoridade Certificadora Teste", oCert.getIssuerName());
		assertEquals("fulano@example.com", oCert.getSubjectEmail());
		assertEquals("beltrana@example.com", certificado("signer2").getSubjectEmail());
		assertEquals("Assinatura Digital, Não-repúdio, Codificação de chaves", oCert.getStrUsosChaves());
		assertEquals("http://crl.example.test/ac-teste.crl", oCert.getCrlDistributionPoint());
		byte[] assinatura = oCert.getSignature();
		// The expected fingerprint is the lowercase hex of the certificate's signature bytes, with
		// two digits per byte: a 256-byte signature gives 512 characters. Signum 1 stops a first
		// byte of 0x80 or above from being read as negative, and the zero padding keeps any
		// leading zero bytes.
		assertEquals(String.format("%0" + (2 * assinatura.length) + "x", new BigInteger(1, assinatura)), oCert.getStrFingerPrint());
	}
}
