/*
 * Tests the PDF signer end to end with a throwaway self-signed RSA certificate. Setup writes that
 * key to a PKCS12 file, points the llavero and llavero.clave properties at it, registers
 * ProveedorApple and writes a one-paragraph PDF. Every test shares these static fields and files.
 * The tests check a full signature, a retry after one rejected signature, an unknown alias, a
 * missing input PDF, and which store type each OS name selects.
 */
package zalvario;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class FirmadorDigitalTest {

    @TempDir
    static Path dir;
    static X509Certificate cert;
    static String pdf;

    @BeforeAll
    static void preparar() throws Exception {
        KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name yo = new X500Name("CN=Yo");
        // Issuer and subject are the same name and the certificate is signed with its own key, so
        // it is self-signed. Validity runs from the epoch to 4e12 ms after it.
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(yo, BigInteger.ONE,
                new Date(0), new Date(4000000000000L), yo, par.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // The entry password must equal llavero.clave, because Llavero ignores the caller's
        // password and always uses that property.
        p12.setKeyEntry("yo", par.getPrivate(), "secreto".toCharArray(), new Certificate[]{cert});
        Path llavero = dir.resolve("llavero.p12");
        try (OutputStream out = Files.newOutputStream(llavero)) {
            p12.store(out, "secreto".toCharArray());
        }
        // These properties must be set before any FirmadorDigital opens its store, since Llavero
        // reads them when it is created and loaded.
        System.setProperty("llavero", llavero.toString());
        System.setProperty("llavero.clave", "secreto");
        Security.addProvider(new ProveedorApple());
        pdf = dir.resolve("entrada.pdf").toString();
        Document doc = new Document();
        PdfWriter.getInstance(doc, Files.newOutputStream(Path.of(pdf)));
        doc.open();
        doc.add(new Paragraph("Hola"));
        doc.close();
    }

    // Firma con el alias "yo" y devuelve la firma ya verificada
    static PdfPKCS7 firmar() throws Exception {
        FirmadorDigital firmador = new FirmadorDigital();
        String firmado = dir.resolve("firmado.pdf").toString();
        assertTrue(firmador.firmarFichero(firmador.getKeyStore().getCertificateChain("yo"), "yo", pdf, firmado));
        AcroFields campos = new PdfReader(firmado).getAcroFields();
        // The input PDF is unsigned, so the first name is the one signature just added.
        String nombre = campos.getSignatureNames().get(0);
        assertTrue(campos.signatureCoversWholeDocument(nombre));
        PdfPKCS7 firma = campos.verifySignature(nombre);
        assertTrue(firma.verify());
        return firma;
    }

    @Test
    void firmaElPdf() throws Exception {
        PdfPKCS7 firma = firmar();
        assertEquals(cert, firma.getSigningCertificate());
        // The test expects the signer to write the fixed reason "razon" and location "location".
        assertEquals("razon", firma.getReason());
        assertEquals("location", firma.getLocation());
    }

    // Firma SHA256withRSA que rechaza la primera firma
    public static class RechazaUnaVez extends DigestSignatureSpi.SHA256 {
        /**
         * The counter is static because each Signature lookup builds a new SPI instance. It is
         * never reset.
         */
        static int firmas;

        @Override
        protected byte[] engineSign() throws SignatureException {
            // The post-increment compares the old value, so only the first call ever throws.
            if (firmas++ == 0) throw new SignatureException("rechazada");
            return super.engineSign();
        }
    }

    @Test
    void reintentaTrasUnRechazo() throws Exception {
        // Position 1 puts this provider ahead of the others, so a SHA256withRSA lookup that names
        // no provider gets it.
        Security.insertProviderAt(new Provider("Rechazo", "1", "") {{
            put("Signature.SHA256withRSA", RechazaUnaVez.class.getName());
        }}, 1);
        try {
            firmar();
        } finally {
            // Removed in finally so later tests sign with the normal implementation even if
            // signing fails.
            Security.removeProvider("Rechazo");
        }
        // Two calls mean exactly one rejection followed by one successful retry.
        assertEquals(2, RechazaUnaVez.firmas);
    }

    @Test
    void aliasAusenteDevuelveFalse() throws Exception {
        // An alias with no entry and a null chain must give false, not an exception.
        assertFalse(new FirmadorDigital().firmarFichero(null, "otro", pdf, dir.resolve("otro.pdf").toString()));
    }

    @Test
    void pdfAusenteLanzaIOException() {
        Path firmado = dir.resolve("nada.pdf");
        assertThrows(IOException.class, () -> new FirmadorDigital().firmarFichero(null, "yo",
                dir.resolve("no.pdf").toString(), firmado.toString()));
        // A failed read must leave no partial output file behind.
        assertFalse(Files.exists(firmado));
    }

    @Test
    void almacenSegunSistema() throws Exception {
        String so = System.getProperty("os.name");
        try {
            // Any non-Windows name is expected to map to KeychainStore. ProveedorApple serves both
            // store types, so either one loads here.
            System.setProperty("os.name", "Linux");
            assertEquals("KeychainStore", new FirmadorDigital().getKeyStore().getType());
            System.setProperty("os.name", "Windows 10");
            assertEquals("Windows-MY", new FirmadorDigital().getKeyStore().getType());
        } finally {
            System.setProperty("os.name", so);
        }
    }
}
