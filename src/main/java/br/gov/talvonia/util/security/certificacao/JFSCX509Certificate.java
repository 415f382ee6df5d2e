/*
 * Extends Bouncy Castle's X509CertificateObject with read-only helpers over one parsed
 * certificate. getInstance re-encodes any JCA X509Certificate and reparses it into this type. The
 * ICP-Brasil personal-data getters each call getStrZone, which decodes the SubjectAlternativeName
 * extension and slices fixed offsets of one otherName value. getCrlDistributionPoint walks the CRL
 * extension with the recursive getDERValue. The name helpers cut text out of the string form of
 * the subject or issuer DN, and the remaining methods read key usage, validity and the signature
 * bytes.
 */
package br.gov.talvonia.util.security.certificacao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class JFSCX509Certificate extends X509CertificateObject {

	/**
	 * OID of the otherName whose value is one fixed-width string: birth date 0-8, CPF 8-19,
	 * PIS/PASEP 19-30, RG 30-45, issuing body 45-51.
	 */
	private static final String K_CPF_DATANASC_RG_ORGEMIS_OID = "2.16.76.1.3.1";
	/**
	 * GeneralName tag number 0 marks an otherName entry.
	 */
	private static final int K_OTHERNAME = 0;

	public JFSCX509Certificate(X509CertificateStructure poStruc)
			throws CertificateParsingException {
		super(poStruc);

	}

	/**
	 * checkValidity compares the current time with notBefore and notAfter, and only its two date
	 * exceptions are turned into false.
	 */
	public boolean hasValidDate(){
		boolean ret = false;
		try {
			checkValidity();
			ret = true;
		} catch (CertificateExpiredException e) {
			ret = false;
		} catch (CertificateNotYetValidException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Bit 0 of KeyUsage is digitalSignature, so this is false when the extension is absent or the
	 * array is empty.
	 */
	public boolean isDigitalSignatureEnable() {
		boolean ret = false;
		boolean oUsages[] = this.getKeyUsage();
		if (oUsages != null) {
			if (oUsages.length > 0) {
				ret = oUsages[0];
			}
		}
		return ret;
	}

	public String getStrPISPASEP() throws IOException {
		return getStrZone(19, 30);
	}

	public String getStrRG() throws IOException {
		return getStrZone(30, 45);
	}

	public String getStrOrgaoEmissor() throws IOException {
		return getStrZone(45, 51);
	}

	public String getStrDataNascimento() throws IOException {
		return getStrZone(0, 8);
	}
	
	/**
	 * The birth date slice is ddMMyyyy, so "25121980" gives day 25, month index 11 and year 1980.
	 * Fields not set keep the current time of day. A null or empty slice returns null.
	 */
	public Calendar getDataNascimento() throws IOException{
		String data = getStrDataNascimento();
		Calendar cal = null;
		if(data != null && !data.equals("")){
			cal = new GregorianCalendar();
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(data.substring(0, 2)));
			cal.set(Calendar.MONTH, Integer.parseInt(data.substring(2, 4)) - 1);			
			// Slice 0-8 leaves four characters from index 4, the year.
			cal.set(Calendar.YEAR, Integer.parseInt(data.substring(4, data.length())));
		}
		return cal;
	}

	public String getStrCPF() throws IOException {
		return getStrZone(8, 19);
	}
	
	/**
	 * Returns the whole 51-character value, with all five fields concatenated.
	 */
	public String getStrCompleto()throws IOException{
		return getStrZone(0, 51);
	}

	/**
	 * Extrai o trecho [inicio, fim) do campo otherName de OID 2.16.76.1.3.1
	 * do SubjectAlternativeName.
	 */
	private String getStrZone(int inicio, int fim) throws IOException {

		// Stays null when there is no SubjectAlternativeName or no otherName carries the OID. A
		// value shorter than fim makes substring throw.
		String oCPF = null;
		// Lets the outer loop stop as soon as the inner loop has taken a value.
		boolean found = false;
		// getExtensionValue gives the extension still wrapped in a DER OCTET STRING. It is
		// therefore decoded twice: first to unwrap those octets, then to read the GeneralNames
		// sequence inside.
		if (this.getExtensionValue(X509Extensions.SubjectAlternativeName.getId()) == null)
			return oCPF;

		ASN1InputStream oInput = new ASN1InputStream(
				new ByteArrayInputStream(
						this
								.getExtensionValue(X509Extensions.SubjectAlternativeName
										.getId())));
		ASN1OctetString oOct = ASN1OctetString.getInstance(oInput
				.readObject());

		oInput = new ASN1InputStream(new ByteArrayInputStream(oOct.getOctets()));

		ASN1Sequence oSeq = ASN1Sequence.getInstance(oInput.readObject());
		for (int i = 0; i < oSeq.size(); i++) {
			// Every GeneralName is a tagged object whose tag number tells its kind; only tag 0 is
			// inspected further.
			ASN1TaggedObject oTagged = ((ASN1TaggedObject) oSeq
					.getObjectAt(i));
			if (oTagged.getTagNo() == K_OTHERNAME) {

				// An otherName is a sequence of a type OID followed by its tagged value, so the
				// value is expected right after the matching OID.
				ASN1Sequence oSeqAgain = DERSequence.getInstance(oTagged
						.getObject());
				for (int j = 0; j < oSeqAgain.size(); j++) {
					if (oSeqAgain.getObjectAt(j) instanceof DERObjectIdentifier) {
						DERObjectIdentifier obj = (DERObjectIdentifier) oSeqAgain
								.getObjectAt(j);
						if (K_CPF_DATANASC_RG_ORGEMIS_OID
								.equals(obj.getId())) {
							if (oSeqAgain.getObjectAt(j + 1) instanceof DERTaggedObject) {
								DERTaggedObject tar = (DERTaggedObject) oSeqAgain
										.getObjectAt(j + 1);
								
								// The value may be an OCTET STRING, whose bytes become a string in
								// the platform default charset, or a DER string type read through
								// getString.
								if(tar.getObject() instanceof ASN1OctetString) {
									ASN1OctetString oCPFData = (ASN1OctetString) tar.getObject();
									if (oCPFData != null) {
										// E.g. getStrCPF passes 8 and 19, which takes the 11
										// characters after the 8-character birth date.
										oCPF = new String(
												oCPFData
														.getOctets()).substring(inicio, fim);
										found = true;
										break;
									}									
								} else {
									DERString oCPFData = (DERString) tar.getObject();
									if (oCPFData != null) {
										oCPF = oCPFData.getString().substring(inicio, fim);
										found = true;
										break;
									}									
								}
								
							}
						}
					}
				}
			}
			// The inner break leaves only the otherName loop; this break ends the scan of the
			// remaining GeneralNames, so the first match wins.
			if (found)
				break;

		}

		return oCPF;
	}

	/**
	 * Returns the first string found in the CRLDistributionPoints extension, usually the first
	 * URI, or null without the extension.
	 */
	public String getCrlDistributionPoint() throws IOException {
		String oCrlUrl = null;

		byte[] b = this.getExtensionValue(X509Extensions.CRLDistributionPoints
				.getId());
		if (b == null)
			return oCrlUrl;
		// Same double unwrap as for the SubjectAlternativeName: the outer OCTET STRING first, then
		// the CRLDistributionPoints sequence.
		ASN1InputStream oInput = new ASN1InputStream(
				new ByteArrayInputStream(b));
		ASN1OctetString oOct = ASN1OctetString.getInstance(oInput.readObject());

		oInput = new ASN1InputStream(new ByteArrayInputStream(oOct.getOctets()));
		DERObject derObj = oInput.readObject();
		// The walk flattens every string it finds in encoding order, so index 0 is the first name
		// met.
		Vector stringUrls = this.getDERValue(derObj);
		if(stringUrls != null){
			oCrlUrl = (String) stringUrls.get(0);			
		}
		return oCrlUrl;
	}

	/**
	 * Percorre recursivamente sequências e objetos marcados, coletando os
	 * valores dos octet strings encontrados.
	 */
	private Vector getDERValue(DERObject derObj) {

		// A sequence yields the concatenation of its children's results in order, and children
		// that give null add nothing.
		if (derObj instanceof DERSequence) {
			Vector ret = new Vector();
			DERSequence seq = (DERSequence) derObj;
			Enumeration enumeration = seq.getObjects();
			while (enumeration.hasMoreElements()) {
				DERObject nestedObj = (DERObject) enumeration.nextElement();
				Vector appo = this.getDERValue(nestedObj);
				if(appo != null){
					ret.addAll(appo);
				}
			}
			return ret;
		} else if (derObj instanceof DERTaggedObject) {
			DERTaggedObject derTag = (DERTaggedObject) derObj;
			// An explicit, non-empty tag wraps a complete object, so the walk descends into it.
			if (derTag.isExplicit() && !derTag.isEmpty()) {
				DERObject nestedObj = derTag.getObject();
				return getDERValue(nestedObj);
			} else {
				// Any other tagged object is read as an octet string, and its bytes become one
				// string in the platform default charset.
				DEROctetString derOct = (DEROctetString) derTag.getObject();
				String val = new String(derOct.getOctets());
				Vector ret = new Vector();
				ret.add(val);
				return ret;
			}
		}
		// Objects that are neither sequences nor tagged contribute nothing.
		return null;
	}

	public static JFSCX509Certificate getInstance(X509Certificate poCert)
			throws CertificateEncodingException, IOException,
			CertificateParsingException {
		// The certificate is re-encoded and parsed again so that any X509Certificate
		// implementation can be turned into this subclass.
		byte[] oBytesCert = poCert.getEncoded();
		ASN1InputStream oASN1In = new ASN1InputStream(
				new ByteArrayInputStream(oBytesCert));
		ASN1Sequence oASN1Seq = ASN1Sequence.getInstance(oASN1In.readObject());
		X509CertificateStructure oCertStruct = new X509CertificateStructure(
				oASN1Seq);
		return new JFSCX509Certificate(oCertStruct);
	}

	/**
	 * Takes the text after the last occurrence of campo, up to the next comma. For "CN=Ana, OU=X,
	 * O=Y" with "OU=" this gives "X". With two matching attributes, the last one wins.
	 */
	public String getSubjectField(String campo) {
		String oDN = getSubjectDN().getName();
		String result = oDN
				.substring(oDN.lastIndexOf(campo) + campo.length());
		int index = result.indexOf(",");
		if (index != -1) {
			return result.substring(0, index);
		}
		return result;
	}
	
	/**
	 * Same extraction as getSubjectField, fixed to the last OU= of the issuer DN.
	 */
	public String getIssuerName() {
		String campo = "OU=";
		String oDN = getIssuerDN().getName();
		String result = oDN
				.substring(oDN.lastIndexOf(campo) + campo.length());
		int index = result.indexOf(",");
		if (index != -1) {
			return result.substring(0, index);
		}
		return result;
	}
	
	public String getSubjectName() {
		return this.getSubjectField("CN=");
	}

	/**
	 * Prefers a DN E= attribute containing '@'. Otherwise it uses the first rfc822Name in the
	 * subject alternative names, each given as a list of type code and value. It returns "" when
	 * neither is found.
	 */
	public String getSubjectEmail() {
		String saida = "";
		if(this.getSubjectField("E=").indexOf("@") > -1) {
			saida = this.getSubjectField("E=");
		} else {
			try {
				Collection alternativeNames = this.getSubjectAlternativeNames();
				if (alternativeNames != null) {
					for (int i=0; i<alternativeNames.toArray().length; i++)
					{
					    List an = (List) alternativeNames.toArray()[i];
					    if (an.get(0).equals(new Integer(GeneralName.rfc822Name))) { // e-mail
					        saida = an.get(1).toString();
					        break;
					    }
					}
				}
			} catch (CertificateParsingException e) {
				e.printStackTrace();
			}
			
		}
		return saida;
	}

	/**
	 * Hex-encodes the certificate's signature value, not a digest of the whole certificate, two
	 * lowercase digits per byte.
	 */
	public String getStrFingerPrint() {
		
		byte [] bytes = getSignature();
		
		StringBuffer fingerprint = new StringBuffer();
		
		for (int i = 0; i < bytes.length; i++)
        {

            // Masking with 0xFF turns a negative byte into 0-255, e.g. -1 becomes "ff"; single
            // digits are zero-padded, so 10 becomes "0a".
            String valor = Integer.toHexString(bytes[i] & 0xFF);
            if (valor.length() == 1)
            {
                fingerprint.append("0" + valor);
            }
            else
            {
                fingerprint.append(valor);
            }
        }

        return fingerprint.toString();
		
	}
	
	public String getStrUsosChaves() {

		// Indexes follow the KeyUsage bit order. With no extension, usos is null and this returns
		// ""; it also assumes at least 8 entries, and only bit 8 is checked for length.
		boolean usos[] = this.getKeyUsage();
		StringBuffer usosChave = new StringBuffer();
		if (usos == null)
			return usosChave.toString();
		if (usos[0]) {
			// A separator is added only after an earlier label, so bits 0 and 5 give "Assinatura
			// Digital, Assinatura de Certificado".
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Assinatura Digital");
		}
		if (usos[1]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Não-repúdio");
		}
		if (usos[2]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Codificação de chaves");
		}
		if (usos[3]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Codificação de dados");
		}
		if (usos[4]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Troca de chaves sem criptografia");
		}
		if (usos[5]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Assinatura de Certificado");
		}
		if (usos[6]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Assinatura de CRL");
		}
		if (usos[7]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Somente cifragem");
		}
		if (usos.length > 8 && usos[8]) {
			if (!usosChave.toString().equals("")) {
				usosChave.append(", ");
			}
			usosChave.append("Somente decifragem");
		}

		return usosChave.toString();
	}
	
	/**
	 * Checks the signature against the certificate's own public key. A mismatch or an unusable key
	 * gives false, while other verification exceptions propagate to the caller.
	 */
	public boolean isSelfSigned()  throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
	    try {
	        PublicKey key = getPublicKey();
	        verify(key);
	        return true;
	    } catch (SignatureException sigEx) {
	        return false;
	    } catch (InvalidKeyException keyEx) {
	        return false;
	    }
	}
	
}
