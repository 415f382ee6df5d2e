/*
 * Plain holder for one signer's outcome: its certificate, signing date, signing algorithm name and
 * result text. Tester reads each of these through the getters for every entry that
 * getVerifiedCerts returns.
 */
package br.gov.talvonia.util.security.certificacao;

import java.util.Date;

public class Verified {

  private JFSCX509Certificate cert;
  private Date signingDate;
  private String signingAlgorithm;
  private String result;

  public JFSCX509Certificate getCert() {
    return cert;
  }

  public void setCert(JFSCX509Certificate cert) {
    this.cert = cert;
  }

  public Date getSigningDate() {
    return signingDate;
  }

  public void setSigningDate(Date signingDate) {
    this.signingDate = signingDate;
  }

  public String getSigningAlgorithm() {
    return signingAlgorithm;
  }

  public void setSigningAlgorithm(String signingAlgorithm) {
    this.signingAlgorithm = signingAlgorithm;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }
}
