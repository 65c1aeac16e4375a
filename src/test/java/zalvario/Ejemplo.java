package zalvario;

import java.security.KeyStore;
import java.security.Security;

// Firma ENTRADA.pdf con el certificado ALIAS del almacén del sistema: ALIAS ENTRADA.pdf FIRMADO.pdf
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new ProveedorApple());
        FirmadorDigital firmador = new FirmadorDigital();
        KeyStore ks = firmador.getKeyStore();
        System.out.println(firmador.firmarFichero(ks.getCertificateChain(args[0]), args[0], args[1], args[2]));
    }
}
