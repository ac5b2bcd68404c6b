/*
 * Sets up the JCA security providers and offers small static utilities for certificates and
 * algorithm parameters. initCryptoProvider should run before createInitializedAlgorithmParameters,
 * because that method looks up the provider registered under the name "OCF" and returns null if it
 * is absent. logCerts and exportCerts read X.509 data through an ASN.1 certificate class, and
 * logCerts uses it only for certificates that are not X509Certificate instances.
 * MAP_JCE_MGFPARAMETERSPEC is an immutable, shared lookup table used by findMGF1ParameterSpec.
 */
package de.drariren.pcard;

import de.bos_bremen.ci.asn1.ParseException;
import de.bos_bremen.gov2.jca_provider.OCFProvider;
import de.drariren.jce.provider.random.GovSecureRandomProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Helper {
    static Logger logger = Logger.getGlobal();
    /**
     * Maps digest names to MGF1 specs, in both spellings used by JCE names (with and without the
     * hyphen), so "SHA256" and "SHA-256" give the same spec. Keys are case-sensitive, so "sha-256"
     * finds nothing.
     */
    public static final Map<String, MGF1ParameterSpec> MAP_JCE_MGFPARAMETERSPEC;

    static {
        Map<String, MGF1ParameterSpec> map = new LinkedHashMap<>();
        map.put("SHA1", MGF1ParameterSpec.SHA1);
        map.put("SHA-1", MGF1ParameterSpec.SHA1);
        map.put("SHA256", MGF1ParameterSpec.SHA256);
        map.put("SHA-256", MGF1ParameterSpec.SHA256);
        map.put("SHA384", MGF1ParameterSpec.SHA384);
        map.put("SHA-384", MGF1ParameterSpec.SHA384);
        map.put("SHA512", MGF1ParameterSpec.SHA512);
        map.put("SHA-512", MGF1ParameterSpec.SHA512);
        MAP_JCE_MGFPARAMETERSPEC = Collections.unmodifiableMap(map);
    }

    private Helper() {
    }

    /**
     * Each provider is added only if none of that name is registered, so repeated calls add no
     * duplicates. GovSecureRandomProvider is inserted at position 1 so it is preferred over all
     * others, while BC and OCF are appended at the lowest preference. A runtime failure is logged
     * and rethrown.
     */
    public static void initCryptoProvider() {
        try {
            if (Security.getProvider(GovSecureRandomProvider.PROVIDER_NAME) == null) {
                Security.insertProviderAt(new GovSecureRandomProvider(), 1);
            }
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            if (Security.getProvider("OCF") == null) {
                Security.addProvider(new OCFProvider());
            }
        } catch (RuntimeException ex) {
            logger.log(Level.WARNING, "Init failed", ex);
            throw ex;
        }
    }

    /**
     * Appends the serial number as a string to sn. X509Certificate serials come from the
     * BigInteger's decimal form, and other types are re-parsed from their encoding. If parsing
     * fails, the failure is logged and nothing is appended, so sn can come out shorter than the
     * chain.
     */
    private static void addSerialNumber(Certificate cert, List<String> sn, String logMsg) throws CertificateEncodingException, ParseException {
        logger.log(Level.FINE, logMsg);
        if (X509Certificate.class.isInstance(cert)) {
            sn.add(((X509Certificate) cert).getSerialNumber().toString());
        } else {
            try {
                de.bos_bremen.ci.asn1.x509.Certificate asn1Cert = new de.bos_bremen.ci.asn1.x509.Certificate(
                        new ByteArrayInputStream(cert.getEncoded()));
                sn.add(asn1Cert.getSerialNumber().getValueAsString());
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Generate new Certificate failed", ex);
            }
        }
    }

    /**
     * Logs at FINE the serials of at most the first three chain entries, taken as user, CA and
     * root in that order. Null entries are skipped. A missing or empty chain logs nothing.
     */
    public static void logCerts(KeyStore ks, String alias) throws KeyStoreException, CertificateEncodingException, ParseException {
        Certificate[] certs = ks.getCertificateChain(alias);
        if (certs != null && certs.length != 0) {
            List<String> sn = new ArrayList<>();
            if (certs.length > 0 && certs[0] != null) {
                addSerialNumber(certs[0], sn, "user");
            }
            if (certs.length > 1 && certs[1] != null) {
                addSerialNumber(certs[1], sn, "CA");
            }
            if (certs.length > 2 && certs[2] != null) {
                addSerialNumber(certs[2], sn, "root");
            }
            logger.log(Level.FINE, "serials: " + sn.toString());
        }
    }

    /**
     * Writes the DER encoding to "<subject common name>.cer" in exportpath, copying in 4096-byte
     * chunks. FileOutputStream replaces an existing file of that name. A write failure is logged
     * and rethrown to the caller.
     */
    public static void exportCerts(X509Certificate cert, File exportpath) throws CertificateEncodingException, ParseException, IOException{
        de.bos_bremen.ci.asn1.x509.Certificate certificate = de.bos_bremen.ci.asn1.x509.Certificate.forX509(cert);
        String fileName = certificate.getSubject().getCommonName() + ".cer";
        try (FileOutputStream ostr = new FileOutputStream(new File(exportpath, fileName));
             InputStream istr = new ByteArrayInputStream(cert.getEncoded())
           ) {
            byte[] buf = new byte[4096];
            int read = istr.read(buf);
            while (read != -1) {
                ostr.write(buf, 0, read);
                read = istr.read(buf);
            }
        } catch (IOException ex) {
           logger.log(Level.WARNING,"Can't write certificate file",ex); 
           throw ex;
        }
                
    }
    
    /**
     * Renders the key-usage bits in index order as '1'/'0', for example {true, true, false}
     * becomes "110". A null cert gives "---", and a certificate without the extension gives an
     * empty string.
     */
    public static String printKeyUsage(X509Certificate cert) {
        if (cert == null) {
            return "---";
        }
        StringBuilder sb = new StringBuilder();
        boolean[] keyUsage = cert.getKeyUsage();

        if (keyUsage != null) {
            for (int i = 0; i < keyUsage.length; i++) {
                sb.append(keyUsage[i] ? "1" : "0");
            }
        }
        return sb.toString();
    }

    /**
     * Builds AlgorithmParameters bound to the OCF provider without going through
     * AlgorithmParameters.getInstance. It reads the SPI class name registered under
     * "AlgorithmParameters.<parameters>", creates it with its no-arg constructor, wraps it through
     * the class's non-public constructor made accessible, and initializes it with the given spec.
     * Any failure, including a missing provider or registration, is logged at FINE and returns
     * null.
     */
    public static AlgorithmParameters createInitializedAlgorithmParameters(String parameters, String algorithm,
                                                                           AlgorithmParameterSpec algorithmParameterSpec) {
        try {
            Provider provider = Security.getProvider("OCF");
            Class<? extends AlgorithmParametersSpi> paramSpiClass = (Class<? extends AlgorithmParametersSpi>) Class
                    .forName((String) provider.get("AlgorithmParameters." + parameters));
            Constructor<AlgorithmParameters> constructor = AlgorithmParameters.class.getDeclaredConstructor(
                    AlgorithmParametersSpi.class, Provider.class, String.class);
            constructor.setAccessible(true);
            AlgorithmParameters result = constructor.newInstance(paramSpiClass.newInstance(),
                    provider, algorithm);
            result.init(algorithmParameterSpec);
            return result;
        }
        catch (Exception ex) {
            logger.log(Level.FINE, "failed creating algoritm parameters", ex);
            return null;
        }

    }

    /**
     * Returns null for names absent from the table, such as "MD5" or lower-case spellings.
     */
    public static MGF1ParameterSpec findMGF1ParameterSpec(String algName) {

        return MAP_JCE_MGFPARAMETERSPEC.get(algName);
    }

}
