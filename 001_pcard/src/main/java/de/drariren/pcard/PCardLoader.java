/*
 * Turns raw certificate bytes read from a card into a Certificate. If the outer ASN.1 structure
 * begins with an object identifier, the second element's encoding replaces the input. X.509
 * parsing is then tried with the SUN, BC and default providers in that order, and the first
 * success is returned. If every provider fails and the library's ASN.1 factory accepts the bytes,
 * they are wrapped in CertificateCover. On a parse failure an attribute-certificate wrapper is
 * tried instead, and null is returned when nothing succeeds.
 */
package de.drariren.pcard;

import de.bos_bremen.ci.BSource;
import de.bos_bremen.ci.Run;
import de.bos_bremen.ci.asn1.ParseException;
import de.bos_bremen.ci.asn1.x509.AttributeCertificate;
import de.bos_bremen.common.asn1.ASN1;
import de.bos_bremen.gov2.jca_provider.ocf.CertificateLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PCardLoader implements CertificateLoader{

  private static final Logger LOG = LogManager.getLogger(PCardLoader.class);

  @Override
  public Certificate loadCertificate(byte[] cert) {
    try {
      ASN1 asn = new ASN1(cert);
      if (asn.getChildElementCount() > 0) {
        ASN1 firstChild = asn.getChildElementList().get(0);
        // first element is an object identifier (tag 6): the certificate is the second element
        if (firstChild.getDTag() == 6 && asn.getChildElementCount() >= 2) {
          asn = asn.getChildElementList().get(1);
          cert = asn.getEncoded();
        }
      }
    } catch (IllegalArgumentException | IOException ex) {
      // A failed unwrap is only logged; the original bytes are still passed to the parsers below.
      LOG.error("", ex);
    }

    // Enum declaration order sets the try order; any exception, including an unregistered provider
    // name, is logged at debug and the next provider is tried.
    for (CertificationProviders provider : CertificationProviders.values()){

      try {
        return generateCertification("X.509", provider, cert);
      } catch (Exception ex) {
        LOG.debug(ex.getMessage());
      }
    }

    try {
		BSource bSource = new BSource(cert);
      Run rn = Run.create(bSource);
      de.bos_bremen.ci.asn1.ASN1.Factory.generate(rn);
      return new CertificateCover(cert);
    } catch (ParseException ex) {
      try {
        AttributeCertificate attributeCertificate = new AttributeCertificate(cert);
        return new X509AttrCertificateCover(attributeCertificate);
      } catch (IOException | ParseException ex1) {
        LOG.debug(ex1.getMessage());
      }
    }
    // Reached only when both the generic ASN.1 parse and the attribute-certificate parse fail.
    return null;
  }

  private Certificate generateCertification(String certificationType, CertificationProviders certificationProvider, byte[] cert) throws CertificateException, NoSuchProviderException {
    CertificateFactory cf;
    // DEFAULT takes the highest-priority installed X.509 provider; the other constants are looked
    // up by their enum name, so those names must match registered provider names.
    if(certificationProvider == CertificationProviders.DEFAULT ){
      cf = CertificateFactory.getInstance(certificationType);
    }else{
      cf = CertificateFactory.getInstance(certificationType, certificationProvider.name());
    }

    return generateCertification(cf, cert);
  }
  private Certificate generateCertification(CertificateFactory cf, byte[] cert) throws CertificateException {
    return cf.generateCertificate(new ByteArrayInputStream(cert));
  }

  private enum CertificationProviders{
    SUN,
    BC,
    DEFAULT
  }
}
