/*
 * Signs a PDF with a private key taken from the operating system's certificate store, writing a
 * detached CAdES signature into a new file through iText. getKeyStore picks and loads the store,
 * and firmarFichero takes the key from it by alias, opens the source PDF and output file, and sets
 * a fixed reason and location before signing. The caller supplies the certificate chain, which is
 * expected to belong to that key. A failure other than DocumentException gets one retry.
 */
package zalvario;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FirmadorDigital {

    //localizacion
    private final String LOCATION = "location";
    //razón de la firma
    private final String RAZON = "razon";

    public KeyStore getKeyStore() throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, IOException {
        // Any OS name containing WINDOWS, in any case, selects Windows-MY; every other system,
        // Linux included, gets the Apple KeychainStore, which requires the Apple provider and
        // otherwise throws NoSuchProviderException.
        String so = System.getProperty("os.name");
        int almacen = 1;
        if (so.toUpperCase().contains("WINDOWS")) {
            almacen = 1;
        } else {
            almacen = 2;
        }
        KeyStore ks;

        if (almacen == 1) {
            ks = KeyStore.getInstance("Windows-MY");

        } else {
            ks = KeyStore.getInstance("KeychainStore", "Apple");
        }

        // These platform stores take no input stream; they read their entries from the operating
        // system, and they must be loaded before getKey is called.
        ks.load(null);

        return ks;
    }

    /**
     * Returns true only when a signing pass finishes and its stamper closes. DocumentException or
     * a failed retry gives false, while errors loading the store, reading the PDF or opening the
     * output file propagate.
     */
    public boolean firmarFichero(Certificate[] chain, String nombreCertificado, String nombrePDF, String nombreSigned) throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        // A new store is loaded on every call, and the certificate name is used as the alias of
        // the key entry.
        PrivateKey pk = (PrivateKey) this.getKeyStore().getKey(nombreCertificado, "".toCharArray());
        boolean resultado = false;
        PdfReader reader = new PdfReader(nombrePDF);

        FileOutputStream fout = null;
        //Flujo de salida donde se escribirá el PDF ya firmado
        try {
            fout = new FileOutputStream(nombreSigned);
        } catch (IOException e) {
            // The finally block below is not yet in effect, so the reader must be closed here
            // before rethrowing.
            reader.close();
            throw e;
        }
        PdfStamper stp = null;

        try {

            // PdfStamper es la clase responsable de añadir los certificados y firmas a un fichero PDF
            //'\0' mantiene la versión PDF del documento original.
            stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
            PdfReader.unethicalreading = true;

            //Aquí proporcionamos la información relativa a la apariencia del visto bueno de la firma:
            PdfSignatureAppearance sap = stp.getSignatureAppearance();
            sap.setReason(RAZON);
            sap.setLocation(LOCATION);

            // Hashing uses SHA-256, and the null provider leaves the choice of security provider
            // to the JVM.
            ExternalSignature pks = new PrivateKeySignature(pk, "SHA-256", null);
            ExternalDigest digest = new BouncyCastleDigest();

            // An estimated size of 0 lets iText reserve the signature space itself. The null
            // arguments mean no CRLs, OCSP client or timestamp authority, so the signature embeds
            // no revocation data or timestamp.
            MakeSignature.signDetached(sap, digest, pks, chain, null, null, null, 0, MakeSignature.CryptoStandard.CADES);

            // Closing the stamper completes the signed file, which is why resultado is set only
            // after this call.
            stp.close();
            resultado = true;
        } catch (DocumentException ex) {
            Logger.getLogger(FirmadorDigital.class.getName()).log(Level.SEVERE, null, ex);
            resultado = false;

        } catch (Exception ex) {
            //se espera 2 segundos y se intenta firmar una segunda vez
            try {
                // There is one retry after 2 seconds, on the PDF read again and a new output
                // stream. The first exception is logged whether or not the retry succeeds.
                TimeUnit.SECONDS.sleep(2);
                // The first reader and stream may already be consumed, so both are reopened.
                // Reopening nombreSigned truncates whatever the first attempt wrote.
                reader.close();
                reader = new PdfReader(nombrePDF);
                fout.close();
                fout = new FileOutputStream(nombreSigned);
                //vuelve a intentar
                stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
                PdfReader.unethicalreading = true;
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                sap.setReason(RAZON);
                sap.setLocation(LOCATION);
                ExternalSignature pks = new PrivateKeySignature(pk, "SHA-256", null);
                ExternalDigest digest = new BouncyCastleDigest();

                MakeSignature.signDetached(sap, digest, pks, chain, null, null, null, 0, MakeSignature.CryptoStandard.CADES);

                stp.close();
                resultado = true;
                TimeUnit.SECONDS.sleep(2);
            } catch (Exception e) {
                // The retry's own exception is dropped without being logged.
                resultado = false;
            }
            Logger.getLogger(FirmadorDigital.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            // These calls run on every path and close whichever reader and stream are current,
            // including those the retry created.
            fout.close();
            reader.close();

        }

        return resultado;
    }

}
