import com.tallavik.xds.signature.JNIInitializer;
import com.tallavik.xds.signature.SignatureException;
import com.tallavik.xds.signature.SignatureManager;
import com.tallavik.xds.signature.SignatureManagerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Signs a file with the library: SignExample libraryFolder input output [keystore password].
 * With a keystore the PKCS#12 manager signs, without one the CPS manager. An input that starts
 * with %PDF is signed as a PDF, any other as a SOAP message.
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        try {
            JNIInitializer.setLoadPath(new File(args[0]).getAbsolutePath());
            SignatureManager manager;
            if (args.length == 5) {
                manager = SignatureManagerFactory.createPKCS12SignatureManager();
                manager.init(Arrays.asList(args[3], args[4]));
            } else {
                manager = SignatureManagerFactory.createCPSSignatureManager();
                manager.init(Arrays.asList(Boolean.FALSE));
            }
            byte[] input = Files.readAllBytes(new File(args[1]).toPath());
            byte[] signed = new String(input, 0, Math.min(4, input.length), "ISO-8859-1").equals("%PDF")
                ? manager.signPDF(input, "Signature1", "SignExample")
                : manager.signSoap(input, null);
            Files.write(new File(args[2]).toPath(), signed);
        }
        catch (SignatureException e) {
            System.err.println(e.getCode() + " " + e.getMessage());
            System.exit(1);
        }
    }
}
