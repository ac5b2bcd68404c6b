/*
 * Turns raw card file bytes into a Certificate for the keystore provider. If the data is a
 * structure whose first child is an object identifier, it uses the second child's encoding
 * instead. It then tries X.509 parsing with the SUN, BC and default providers in turn. If all of
 * them fail, it wraps the bytes in CertificateCover when the bos_bremen ASN.1 parser accepts them,
 * and otherwise tries an AttributeCertificate wrapped in X509AttrCertificateCover.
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

public class PCardLoader implements CertificateLoader {

	private static final Logger LOG = LogManager.getLogger(PCardLoader.class);

	public PCardLoader() {
	}

	/**
	 * Erstellt ein Zertifikatsobjekt aus den übergebenen Daten. Das Objekt kann
	 * laut JavaDoc auch null sein.
	 *
	 * @param bytes
	 *            Bytes der Datei
	 *
	 * @return Neues Zertifikatsobjekt, oder null, wenn keines gefunden wurde
	 */
	@Override
	public Certificate loadCertificate(byte[] bytes) {
		// Defaults to the input, so the raw bytes are parsed when unwrapping does not apply or
		// fails.
		byte[] cert = bytes;
		try {
			ASN1 asn1 = new ASN1(bytes);
			if (asn1.getChildElementCount() > 0) {
				ASN1 firstChild = asn1.getChildElementList().get(0);// objectid
				// Tag 6 is the ASN.1 OBJECT IDENTIFIER; for example, SEQUENCE { OID, certificate }
				// becomes the certificate's own encoding, and a lone OID keeps the original bytes.
				if (firstChild.getDTag().intValue() == 6
						&& asn1.getChildElementCount() >= 2) {
					ASN1 secondChild = asn1.getChildElementList().get(1);
					cert = secondChild.getEncoded();
				}
			}

		} catch (IllegalArgumentException | IOException ex) {
			// Parse errors are logged and the original bytes are used.
			LOG.error("", ex);
		}

		// The first provider that parses the bytes wins; any failure, including
		// NoSuchProviderException when a named provider is absent, is logged at debug level and
		// the next provider is tried.
		for (CertificationProviders provider : CertificationProviders.values()) {
			try {
				return generateCertification("X.509", provider, cert);
			} catch (Exception ex) {
				LOG.debug(ex.getMessage());
			}
		}

		try {
			BSource source = new BSource(cert);
			Run run = Run.create(source);
			// Its result is discarded; it only decides whether a ParseException selects the
			// attribute-certificate path.
			de.bos_bremen.ci.asn1.ASN1.Factory.generate(run);

			return new CertificateCover(cert);
		} catch (ParseException ex) {
			try {
				AttributeCertificate attributeCertificate = new AttributeCertificate(cert);
				return new X509AttrCertificateCover(attributeCertificate);
			} catch (IOException | ParseException ex1) {
				LOG.debug(ex1.getMessage());
			}
		}
		// Reached only when the ASN.1 check throws ParseException and the attribute-certificate
		// parse also fails.
		return null;
	}

	/**
	 * Declaration order sets the order in which the loop tries providers; SUN and BC are passed by
	 * name, and DEFAULT names none.
	 */
	private enum CertificationProviders {

		SUN,
		BC,
		DEFAULT;
	}

	private Certificate generateCertification(String certificationType, CertificationProviders certificationProvider, byte[] certBytes) throws CertificateException, NoSuchProviderException {
		CertificateFactory cf;
		if (certificationProvider == CertificationProviders.DEFAULT) {
			// Without a provider name, the highest-priority installed provider that supports the
			// type is used.
			cf = CertificateFactory.getInstance(certificationType);
		} else {
			cf = CertificateFactory.getInstance(certificationType, certificationProvider.name());
		}
		return generateCertification(cf, certBytes);
	}

	private Certificate generateCertification(CertificateFactory cf, byte[] certBytes) throws CertificateException {
		// Reads the first certificate from the bytes.
		return cf.generateCertificate(new ByteArrayInputStream(certBytes));
	}
}
