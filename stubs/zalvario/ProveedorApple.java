package zalvario;

// Stand-in for the OS certificate stores, which these machines lack: a JCA provider "Apple"
// whose "KeychainStore" and "Windows-MY" read the PKCS12 file named by -Dllavero, unlocked
// with -Dllavero.clave as the system would unlock them. BouncyCastle does the PKCS12 work.

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class ProveedorApple extends Provider {

    public ProveedorApple() {
        super("Apple", "1.0", "Almacén del sistema simulado");
        put("KeyStore.KeychainStore", Llavero.class.getName());
        put("KeyStore.Windows-MY", Llavero.class.getName());
    }

    public static class Llavero extends PKCS12KeyStoreSpi.DefPKCS12KeyStore {

        private final char[] clave = System.getProperty("llavero.clave", "").toCharArray();

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException,
                NoSuchAlgorithmException, CertificateException {
            try (FileInputStream in = new FileInputStream(System.getProperty("llavero"))) {
                engineLoad(in, clave);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
                UnrecoverableKeyException {
            return super.engineGetKey(alias, clave);
        }
    }
}
