/*
 * Reads an attached signature file named by the single argument and builds a JFSCVerifier from its
 * bytes. It creates two temp files named after the input's base name. When isAttached holds, it
 * writes the detached signature to the .p7s file and the original content to the .bin file, then
 * prints OK followed by both absolute paths. A read failure prints the message and ends the run.
 */
package br.gov.talvonia.util.security.certificacao;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

// Splitter assinatura
public class Splitter {
    public static void main(String[] args) {
        if (args.length != 1){
            System.out.println("Número de parâmetros inválido. Use Splitter assinatura");
            System.exit(0);
        }
        JFSCVerifier verificador = null;
        byte[] signature = null;
        File file;
        DataInputStream dis;
        try {
            file = new File(args[0]);
            // The file length is cast to int and the whole file is read into one array.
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
            return;
        }
        
        File tempFileAssinatura = null;
    	File tempFileDados = null;
        
        try {
    		// The prefix is the text after the last separator; with no separator, lastIndexOf is
    		// -1 and the full argument is used. createTempFile rejects prefixes shorter than three
    		// characters, and that exception is caught below.
    		tempFileAssinatura = File.createTempFile(args[0].substring(args[0].lastIndexOf(System.getProperty("file.separator")) + 1), ".tmp.p7s");
    		tempFileDados = File.createTempFile(args[0].substring(args[0].lastIndexOf(System.getProperty("file.separator")) + 1), ".tmp.bin");
    		
    		if(verificador.isAttached()) {
    			// Signature bytes are written before the content, and OK is printed only after
    			// both files are written.
    			DataOutputStream dos = new DataOutputStream (new FileOutputStream(tempFileAssinatura.getAbsolutePath()));
	            dos.write(verificador.getDetachedSignature());
	            dos.flush();
	            dos.close();
	            dos = null;
	            
    			dos = new DataOutputStream (new FileOutputStream(tempFileDados.getAbsolutePath()));
	    		dos.write(verificador.getArquivoOriginal());
	            dos.flush();
	            dos.close();
	            dos = null;    			
	    			
	            System.out.println("OK");
		    	System.out.println(tempFileAssinatura.getAbsolutePath());		    	
		    	System.out.println(tempFileDados.getAbsolutePath());		    	
    		}
    	} catch (Exception e) {
    		// On any failure after the temp files were created, both are deleted so no partial
    		// output is kept.
    		System.out.println(e.getMessage());
    		if (tempFileAssinatura != null)
    			tempFileAssinatura.delete();
    		if (tempFileDados != null)
    			tempFileDados.delete();
    	}		        
    }
}
