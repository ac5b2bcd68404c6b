/*
 * Exercises PCardLoader's certificate loading and Helper's certificate utilities on certificates
 * built here with BouncyCastle from one EC key pair that all tests share. The loader is fed plain
 * DER, DER followed by zero bytes, DER wrapped in a sequence behind an object identifier, a
 * certificate whose key usage is an integer, an attribute certificate both plain and padded, and
 * three bytes that form no object. The other tests cover serial logging through java.util.logging,
 * export to a file, the key usage digit string, algorithm parameters from the provider named OCF,
 * and MGF1 lookups.
 */
package de.drariren.pcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificatesTest {

    private static final X500Name ISSUER = new X500Name("CN=Test CA");
    /**
     * Every certificate built here holds this public key and is signed with the matching private
     * key under issuer CN=Test CA, whatever its subject.
     */
    private static KeyPair keys;
    private static ContentSigner signer;

    @BeforeAll
    static void registerProvidersAndMakeAKey() throws Exception {
        // Puts the project's providers in place before any key or signer is made;
        // GovSecureRandomProviderTest shows that this call sets GovSecureRandom first.
        Helper.initCryptoProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
    }

    /**
     * Builds a DER X.509 v3 certificate valid from now for one day (86,400,000 ms), with the given
     * serial and common name. A non-null keyUsage is added unchecked as a critical key usage
     * extension, so an ASN1Integer there gives the malformed extension the tests use, since key
     * usage is defined as a bit string.
     */
    private static byte[] certificate(String commonName, long serial, ASN1Encodable keyUsage) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ISSUER, BigInteger.valueOf(serial),
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=" + commonName),
                keys.getPublic());
        if (keyUsage != null) {
            builder.addExtension(Extension.keyUsage, true, keyUsage);
        }
        return builder.build(signer).getEncoded();
    }

    private static X509Certificate x509(byte[] encoded) throws Exception {
        // Parses through the JDK's default X.509 factory, which gives the reference the loader's
        // results are compared with.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Appends 16 zero bytes after the encoding; a new Java array is zero-filled, so the copy alone
     * suffices. A 400-byte certificate, for example, becomes 416 bytes.
     */
    private static byte[] padded(byte[] encoded) {
        byte[] padded = new byte[encoded.length + 16];
        System.arraycopy(encoded, 0, padded, 0, encoded.length);
        return padded;
    }

    @Test
    void loadCertificateTellsTheFiveForms() throws Exception {
        PCardLoader loader = new PCardLoader();
        byte[] der = certificate("Card", 3, new KeyUsage(KeyUsage.nonRepudiation));
        X509Certificate x509 = x509(der);
        // Certificate.equals compares encodings, so the loader must give back the very same DER,
        // not merely the same subject.
        assertEquals(x509, loader.loadCertificate(der));
        // Trailing zero bytes still give the identical certificate, so the loader reads only the
        // first object.
        assertEquals(x509, loader.loadCertificate(padded(der)));
        assertEquals(x509, loader.loadCertificate(new DERSequence(new ASN1Encodable[] {
                new ASN1ObjectIdentifier("1.2.3.4"), ASN1Primitive.fromByteArray(der) }).getEncoded()));

        byte[] malformedKeyUsage = certificate("Card", 5, new ASN1Integer(5));
        // A certificate that the JDK factory refuses, because of its key usage, comes back as a
        // plain CertificateCover holding the exact bytes, not as null.
        Certificate cover = loader.loadCertificate(malformedKeyUsage);
        assertEquals(CertificateCover.class, cover.getClass());
        assertArrayEquals(malformedKeyUsage, cover.getEncoded());

        X509v2AttributeCertificateBuilder builder = new X509v2AttributeCertificateBuilder(
                new AttributeCertificateHolder(new X509CertificateHolder(der)), new AttributeCertificateIssuer(ISSUER),
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86_400_000L));
        builder.addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("signer"));
        byte[] attribute = builder.build(signer).getEncoded();
        // The unpadded attribute certificate yields a plain CertificateCover. The padded one
        // yields an X509AttrCertificateCover whose encoding leaves out the 16 padding bytes, so
        // the trailing bytes decide which cover the loader returns.
        assertEquals(CertificateCover.class, loader.loadCertificate(attribute).getClass());
        Certificate attributeCover = loader.loadCertificate(padded(attribute));
        assertEquals(X509AttrCertificateCover.class, attributeCover.getClass());
        assertArrayEquals(attribute, attributeCover.getEncoded());

        // Bytes that hold no certificate give null instead of an exception.
        assertNull(loader.loadCertificate(new byte[] { 1, 2, 3 }));
    }

    @Test
    void logCertsLogsTheSerialsOfTheChainAlsoThroughACover() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // Lowers the global logger to FINE and records every message it publishes, so Helper's
        // serials line can be picked out. The handler stays attached after the test.
        Logger.getGlobal().setLevel(Level.FINE);
        Logger.getGlobal().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // A key store must be loaded, here empty, before entries can be set.
        keyStore.load(null, null);
        // The first certificate of the chain is a cover with serial 5, followed by CA with serial
        // 2 and Root with serial 1.
        Certificate cover = new PCardLoader().loadCertificate(certificate("Card", 5, new ASN1Integer(5)));
        keyStore.setKeyEntry("card", keys.getPrivate(), new char[] { 'x' }, new Certificate[] { cover,
                x509(certificate("CA", 2, null)), x509(certificate("Root", 1, null)) });
        keyStore.setCertificateEntry("trusted", x509(certificate("Root", 1, null)));

        Helper.logCerts(keyStore, "card");
        Helper.logCerts(keyStore, "trusted");
        // Exactly one serials line appears, [5, 2, 1], read through the cover as well; the trusted
        // certificate entry adds no serials line.
        assertEquals(List.of("serials: [5, 2, 1]"), messages.stream().filter(m -> m.startsWith("serials")).toList());
    }

    @Test
    void exportCertsWritesTheDerUnderTheSubjectsCommonName(@TempDir Path dir) throws Exception {
        X509Certificate x509 = x509(certificate("Exported Card", 7, null));
        // The file name is the subject's common name plus .cer, with its space kept, and the
        // content is the DER.
        Helper.exportCerts(x509, dir.toFile());
        assertArrayEquals(x509.getEncoded(), Files.readAllBytes(dir.resolve("Exported Card.cer")));
    }

    @Test
    void printKeyUsageGivesADigitForEachBit() throws Exception {
        // digitalSignature and nonRepudiation are bits 0 and 1 of the nine key usage bits, so the
        // first two digits are 1 and the other seven are 0.
        assertEquals("110000000", Helper.printKeyUsage(
                x509(certificate("Card", 3, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)))));
        // Without a key usage extension the result is an empty string; a null certificate gives
        // three dashes.
        assertEquals("", Helper.printKeyUsage(x509(certificate("Card", 3, null))));
        assertEquals("---", Helper.printKeyUsage(null));
    }

    @Test
    void createInitializedAlgorithmParametersBuildsOnTheOcfEntries() throws Exception {
        // Parameters for PSS with SHA-256, MGF1 over SHA-256, salt length 32 and trailer field 1
        // must come from the provider named OCF and keep their salt length.
        AlgorithmParameters pss = Helper.createInitializedAlgorithmParameters("RSASSA-PSS", "RSASSA-PSS",
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        assertEquals("OCF", pss.getProvider().getName());
        assertEquals(32, pss.getParameterSpec(PSSParameterSpec.class).getSaltLength());
        AlgorithmParameters oaep = Helper.createInitializedAlgorithmParameters("OAEP", "OAEP",
                new OAEPParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, PSource.PSpecified.DEFAULT));
        assertEquals("SHA-384", oaep.getParameterSpec(OAEPParameterSpec.class).getDigestAlgorithm());
        // An algorithm with a null spec gives null rather than an exception.
        assertNull(Helper.createInitializedAlgorithmParameters("DSA", "DSA", null));
    }

    @Test
    void findMGF1ParameterSpecKnowsBothSpellings() {
        // assertSame: names with and without the hyphen map to the JDK's shared MGF1 constants
        // themselves, and an unsupported digest such as MD5 gives null.
        assertSame(MGF1ParameterSpec.SHA1, Helper.findMGF1ParameterSpec("SHA1"));
        assertSame(MGF1ParameterSpec.SHA256, Helper.findMGF1ParameterSpec("SHA-256"));
        assertSame(MGF1ParameterSpec.SHA384, Helper.findMGF1ParameterSpec("SHA384"));
        assertSame(MGF1ParameterSpec.SHA512, Helper.findMGF1ParameterSpec("SHA-512"));
        assertNull(Helper.findMGF1ParameterSpec("MD5"));
    }
}
