/*
 * Reads the signature file named by the single argument fully into memory, builds a JFSCVerifier
 * from those bytes and prints the result of isAttached. Any read or parse failure prints the
 * exception message. The second step then prints false, because verificador is still null and the
 * call throws.
 */
package br.gov.talvonia.util.security.certificacao;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class IsAttached {
    public static void main(String[] args) {
        if (args.length != 1){
            System.out.println("Número de parâmetros inválido. Use IsAttached assinatura");
            System.exit(0);
        }
        JFSCVerifier verificador = null;
        byte[] signature = null;
        File file;
        DataInputStream dis;
        try {
            file = new File(args[0]);
            // The array is sized from the file length cast to int, so the whole file is meant to
            // be read in one call.
            signature = new byte[new Long(file.length()).intValue()];
            FileInputStream fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            dis.read(signature);
            dis.close();
            fis.close();

            verificador = new JFSCVerifier(signature);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        
        try {
            System.out.println(verificador.isAttached());
        }
        catch (Exception e) {
            System.out.println("false");
        }
    }
}
