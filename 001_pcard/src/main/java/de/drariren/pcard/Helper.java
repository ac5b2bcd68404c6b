/*
 * Bundles static crypto utilities around the JCA: registering the BouncyCastle and OCF providers,
 * logging serial numbers from a keystore chain, writing a certificate to disk under its subject
 * common name, rendering key usage bits, building AlgorithmParameters from the OCF provider's
 * registered implementation through reflection, and resolving MGF1 digest specs by name. The
 * methods share only the global logger and the immutable MGF1 map.
 * createInitializedAlgorithmParameters needs the OCF provider to be registered, which
 * initCryptoProvider does, so that call has to come first.
 */
package de.drariren.pcard;

import de.bos_bremen.ci.asn1.ParseException;
import de.bos_bremen.gov2.jca_provider.OCFProvider;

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

/**
 * Helper class.
 */
public class Helper
{

    /**
     * Global JUL logger shared by every method; serial numbers and parameter-creation failures are
     * logged at FINE, below the default INFO level.
     */
    static Logger  logger = Logger.getGlobal();

    /**
     * Read-only lookup from digest name to MGF1 spec, filled once in the static block below. The
     * hyphenated and the plain spelling of each digest map to the same spec.
     */
    public static final Map<String, MGF1ParameterSpec>  MAP_JCE_MGFPARAMETERSPEC;
    static
    {
        Map<String, MGF1ParameterSpec> mgfParameterSpecs = new LinkedHashMap<>();
        mgfParameterSpecs.put("SHA1", MGF1ParameterSpec.SHA1);
        mgfParameterSpecs.put("SHA-1", MGF1ParameterSpec.SHA1);
        mgfParameterSpecs.put("SHA256", MGF1ParameterSpec.SHA256);
        mgfParameterSpecs.put("SHA-256", MGF1ParameterSpec.SHA256);
        mgfParameterSpecs.put("SHA384", MGF1ParameterSpec.SHA384);
        mgfParameterSpecs.put("SHA-384", MGF1ParameterSpec.SHA384);
        mgfParameterSpecs.put("SHA512", MGF1ParameterSpec.SHA512);
        mgfParameterSpecs.put("SHA-512", MGF1ParameterSpec.SHA512);
        MAP_JCE_MGFPARAMETERSPEC = Collections.unmodifiableMap(mgfParameterSpecs);
    }

    /**
     * Private constructor.
     */
    private Helper()
    {
    }
    
    /**
     * Initialise the crypto providers.
     */
    public static void initCryptoProvider()
    {
        try
        {
            // The check by provider name keeps repeated calls from adding a second instance.
            // addProvider appends at the lowest preference position, so providers already
            // installed keep precedence for the same algorithms.
            if (Security.getProvider("BC") == null)
            {
                Security.addProvider(new BouncyCastleProvider());
            }

            if (Security.getProvider("OCF") == null)
            {
                Security.addProvider(new OCFProvider());
            }
        }
        catch (RuntimeException e)
        {
            // Runtime failures, for example a SecurityException from addProvider, are logged and
            // then rethrown, so callers still see them.
            logger.log(Level.WARNING, "Init failed", e);
            throw e;
        }
        
    }

    /**
     * Get the serial number.
     *
     * @param cert certificate
     * @param sn serial number
     * @param logMsg log message
     * @throws CertificateEncodingException throws CertificateEncodingException
     * @throws ParseException throws ParseException
     */
    private static void addSerialNumber(Certificate cert, List<String> sn, String logMsg) throws CertificateEncodingException, ParseException
    {
        logger.log(Level.FINE, logMsg);
        // X509 certificates give their serial as a BigInteger, printed in decimal. Any other
        // Certificate type is re-parsed from its encoded bytes with the ASN.1 library.
        if (X509Certificate.class.isInstance(cert))
        {
            X509Certificate x509Cert = (X509Certificate) cert;
            sn.add(x509Cert.getSerialNumber().toString());
        }
        else
        {
            try
            {
                de.bos_bremen.ci.asn1.x509.Certificate asn1Cert = new de.bos_bremen.ci.asn1.x509.Certificate(new ByteArrayInputStream(cert
                        .getEncoded()));
                sn.add(asn1Cert.getSerialNumber().getValueAsString());
            }
            catch (Exception e)
            {
                // A parse failure is logged and swallowed, so no entry is added and the serial
                // list comes out shorter than the chain.
                logger.log(Level.WARNING, "Generate new Certificate failed", e);
            }
        }
    }

    /**
     * Send some informations to the log.
     *
     * @param ks Keystore
     * @param alias alias
     * @throws KeyStoreException throw KeyStoreException
     * @throws CertificateEncodingException throws CertificateEncodingException
     * @throws ParseException ParseException
     */
    public static void logCerts(KeyStore ks, String alias) throws KeyStoreException, CertificateEncodingException, ParseException
    {
        // getCertificateChain yields null for an unknown alias or for an entry without a chain;
        // both cases, and an empty array, end here without logging.
        Certificate[] certs = ks.getCertificateChain(alias);
        if (certs == null || certs.length == 0)
        {
            return;
        }
        List<String> sn = new ArrayList<String>();
        // Only the first three chain positions are examined, labelled user, CA and root in that
        // order. Null slots are skipped and entries beyond index 2 are ignored.
        if (certs.length > 0 && certs[0] != null)
        {
            addSerialNumber(certs[0], sn, "user");
        }
        if (certs.length > 1 && certs[1] != null)
        {
            addSerialNumber(certs[1], sn, "CA");
        }
        if (certs.length > 2 && certs[2] != null)
        {
            addSerialNumber(certs[2], sn, "root");
        }
        logger.log(Level.FINE, "serials: " + sn.toString());
    }

    /**
     * Export a certificate.
     *
     * @param cert Certificate
     * @param exportpath export path
     * @throws CertificateEncodingException throws CertificateEncodingException
     * @throws ParseException ParseException
     * @throws IOException if the certificate file can't be written
     */
    public static void exportCerts(X509Certificate cert, File exportpath) throws CertificateEncodingException, ParseException, IOException
    {
        // The output name is the subject common name plus ".cer"; for example, a CN of Test User
        // gives "Test User.cer" inside exportpath. An existing file with that name is overwritten.
        de.bos_bremen.ci.asn1.x509.Certificate certificate = de.bos_bremen.ci.asn1.x509.Certificate.forX509(cert);
        String fileName = certificate.getSubject().getCommonName() + ".cer";

        InputStream istr = null;

        try (FileOutputStream ostr = new FileOutputStream(new File(exportpath, fileName)))
        {
            istr = new ByteArrayInputStream(cert.getEncoded());
            // Copies the encoded certificate in chunks of up to 4096 bytes until read returns -1.
            byte[] buf = new byte[4096];
            int read = istr.read(buf);
            while (read != -1)
            {
                ostr.write(buf, 0, read);
                read = istr.read(buf);
            }
        }
        catch (IOException e)
        {
            // Write failures are logged and rethrown unchanged, while a failure closing the input
            // stream is only logged.
            logger.log(Level.WARNING, "Can't write certificate file", e);
            throw e;
        }
        finally
        {
            if (istr != null)
            {
                try
                {
                    istr.close();
                }
                catch (IOException t)
                {
                    logger.log(Level.WARNING, "Can´t close stream", t);
                }
            }
        }

    }

    /**
     * Print the key usage.
     *
     * @param cert certificate
     * @return String
     */
    public static String printKeyUsage(X509Certificate cert)
    {
        // A null certificate yields "---". A certificate without a key usage extension yields an
        // empty string, because getKeyUsage returns null.
        if (cert == null)
        {
            return "---";
        }
        StringBuilder sb = new StringBuilder();
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null)
        {
            // Emits one character per bit in KeyUsage order; for example, a nine-entry array with
            // only digitalSignature and nonRepudiation set gives "110000000".
            for (int i = 0; i < keyUsage.length; i++)
            {
                sb.append(keyUsage[i] ? "1" : "0");
            }
        }
        return sb.toString();
    }
    
    /**
     * Try to create an AlgorithmParameters object from the parameters
     * implementation registered at the OCF provider and initialize it with
     * the given spec.
     * 
     * @param parameters
     *            type name
     * @param algorithm
     *            algorithm name
     * @param algorithmParameterSpec
     *            AlgorithmParameterSpec
     * @return created AlgorithmParameters object for given spec or null
     */
    public static AlgorithmParameters createInitializedAlgorithmParameters(String parameters
            , String algorithm
            , AlgorithmParameterSpec algorithmParameterSpec)
    {
        try
        {
            // Looks up the class name that the OCF provider registers under "AlgorithmParameters."
            // plus the type, such as "AlgorithmParameters.PSS". It then creates that SPI through
            // its no-argument constructor and wraps it with the protected AlgorithmParameters
            // constructor.
            Provider provider = Security.getProvider("OCF");
            @SuppressWarnings("unchecked")
            Class<? extends AlgorithmParametersSpi> paramSpiClass = (Class<? extends AlgorithmParametersSpi>) Class
                    .forName((String) provider.get("AlgorithmParameters." + parameters));

            // access the protected c'tor by reflection
            Constructor<AlgorithmParameters> constructor = AlgorithmParameters.class.getDeclaredConstructor(
                    AlgorithmParametersSpi.class, Provider.class, String.class);
            constructor.setAccessible(true);
            AlgorithmParameters result = constructor.newInstance(
                    paramSpiClass.newInstance(), provider, algorithm);
            result.init(algorithmParameterSpec);
            return result;
        }
        catch (Exception e)
        {
            // Any failure is logged at FINE and turns into a null result that callers must check.
            // Examples are the OCF provider not being registered, no entry for the type, or init
            // rejecting the spec.
            logger.log(Level.FINE, "failed creating algoritm parameters", e);
        }
        return null;
    }

    /**
     * Exact, case-sensitive lookup: "SHA-256" and "SHA256" both resolve, while "sha256" or an
     * unlisted digest returns null.
     */
    public static MGF1ParameterSpec findMGF1ParameterSpec(String algName)
    {
        return MAP_JCE_MGFPARAMETERSPEC.get(algName);
    }
}
