package br.gov.talvonia.util.security.certificacao;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Reads a CMS/PKCS#7 SignedData (.p7s), content attached or detached, and verifies each signer
 * against its certificate carried in the signature.
 */
public class JFSCVerifier {

	private static final String K_PROVIDER = "BC";

	static {
		// Registers Bouncy Castle when the class loads; the "BC" lookups in verificar and
		// getNomeDigest need it. Adding it again when it is already installed has no effect.
		Security.addProvider(new BouncyCastleProvider());
	}

	private CMSSignedData oSignedData;
	private List verifiedCerts = new Vector();

	public JFSCVerifier(byte[] signature) throws CMSException {
		oSignedData = new CMSSignedData(signature);
	}

	public JFSCVerifier(byte[] data, byte[] signature) throws CMSException {
		// Detached form: the signature is checked against these bytes, not against any content
		// inside it.
		oSignedData = new CMSSignedData(new CMSProcessableByteArray(data), signature);
	}

	public boolean isAttached() {
		return oSignedData.getSignedContent() != null;
	}

	public byte[] getArquivoOriginal() {
		// Only for attached signatures. With detached ones getSignedContent() is null, so check
		// isAttached() first.
		return (byte[]) oSignedData.getSignedContent().getContent();
	}

	/**
	 * The same SignedData, with its signers and certificates, without the encapsulated content.
	 */
	public byte[] getDetachedSignature() throws IOException {
		SignedData oSigned = SignedData.getInstance(oSignedData.getContentInfo().getContent());
		// Keeps the content type but drops the content. The signer infos are unchanged, so they
		// still verify against the data supplied separately.
		ContentInfo oSemConteudo = new ContentInfo(oSigned.getEncapContentInfo().getContentType(), null);
		SignedData oDestacada = new SignedData(oSigned.getDigestAlgorithms(), oSemConteudo,
				oSigned.getCertificates(), oSigned.getCRLs(), oSigned.getSignerInfos());
		return new ContentInfo(CMSObjectIdentifiers.signedData, oDestacada).getEncoded();
	}

	/**
	 * Verifies every signer and records a Verified for each, in signer order. Returns true when all
	 * of them check; otherwise throws with the first failure's reason, after recording them all.
	 */
	public boolean verificar() throws Exception {
		// Cleared so repeated calls don't pile up results.
		verifiedCerts.clear();
		boolean todasOk = true;
		String motivo = null;
		CertStore oCerts = oSignedData.getCertificatesAndCRLs("Collection", K_PROVIDER);
		Iterator it = oSignedData.getSignerInfos().getSigners().iterator();
		while (it.hasNext()) {
			SignerInformation oSigner = (SignerInformation) it.next();
			Verified oVerified = new Verified();
			oVerified.setSigningDate(getSigningTime(oSigner));
			String resultado;
			try {
				// Takes the first certificate matching the signer's SID. With no match, next()
				// throws, and that message becomes the result.
				X509Certificate oCert = (X509Certificate) oCerts.getCertificates(oSigner.getSID()).iterator().next();
				oVerified.setCert(JFSCX509Certificate.getInstance(oCert));
				// For example "SHA-256withRSA".
				oVerified.setSigningAlgorithm(getNomeDigest(oSigner.getDigestAlgOID()) + "with"
						+ oCert.getPublicKey().getAlgorithm());
				// A failed check, such as an expired certificate, throws. Its message becomes the
				// result.
				resultado = oSigner.verify(oCert, K_PROVIDER) ? "OK" : "Assinatura inválida";
			} catch (Exception e) {
				resultado = e.getMessage();
			}
			oVerified.setResult(resultado);
			verifiedCerts.add(oVerified);
			// Only the first failure's message is kept. The loop still runs so that every signer
			// gets recorded.
			if (todasOk && !"OK".equals(resultado)) {
				todasOk = false;
				motivo = resultado;
			}
		}
		if (!todasOk) {
			throw new SignatureException(motivo);
		}
		return true;
	}

	public List getVerifiedCerts() {
		return verifiedCerts;
	}

	/** The signingTime signed attribute, or null when the signer has none. */
	private Date getSigningTime(SignerInformation oSigner) {
		AttributeTable oAttrs = oSigner.getSignedAttributes();
		Attribute oTime = oAttrs == null ? null : oAttrs.get(CMSAttributes.signingTime);
		if (oTime == null) {
			return null;
		}
		// Only the first value of the attribute is read.
		return Time.getInstance(oTime.getAttrValues().getObjectAt(0)).getDate();
	}

	/** The provider's name for a digest algorithm OID, or the OID itself when it has none. */
	private String getNomeDigest(String oid) {
		Provider.Service oServico = Security.getProvider(K_PROVIDER).getService("MessageDigest", oid);
		return oServico == null ? oid : oServico.getAlgorithm();
	}
}
