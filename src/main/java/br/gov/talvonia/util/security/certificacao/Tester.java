/*
 * Command-line check of a signature. With one argument the file is treated as an attached
 * signature; with two, the second file supplies the signed data. It calls verificar and prints an
 * overall result. It then lists the details of every entry returned by getVerifiedCerts: result,
 * name, CPF, RG, signing date, validity, issuer, serial, algorithm and certificate type.
 */
package br.gov.talvonia.util.security.certificacao;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.List;

public class Tester {
    public static void main(String[] args) {
        // Accepts one or two arguments; anything else prints usage and exits with status 0.
        if (args.length == 0 || args.length > 2){
            System.out.println("Número de parâmetros inválido. Use Tester assinatura [dados]");
            System.exit(0);
        }
        boolean ok = false;
        JFSCVerifier verificador = null;
        byte[] signature = null;
        byte[] data = null;
        File file;
        DataInputStream dis;
        FileInputStream fis;
        try {
            file = new File(args[0]);
            signature = new byte[new Long(file.length()).intValue()];
            fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            dis.read(signature);
            dis.close();
            fis.close();

            if (args.length==2) {
                file = new File(args[1]);
                data = new byte[new Long(file.length()).intValue()];
                fis = new FileInputStream(file);
                dis = new DataInputStream(fis);
                dis.read(data);
                dis.close();
                fis.close();
            }
            
            // The one-argument constructor takes only the signature; the two-argument one takes
            // the data first, then the signature.
            if (args.length==1) {
            	verificador = new JFSCVerifier(signature);
            } else {
            	verificador = new JFSCVerifier(data, signature);
            }
            ok = verificador.verificar();
        }
        catch (Exception e) {
            // Any failure reading or verifying prints its message as the overall result, and ok
            // stays false.
            System.out.println("Resultado Geral="+e.getMessage());
        }
        if (ok) {
            System.out.println("Resultado Geral=OK");
        }
        // A null verifier means construction failed, so there are no signer details to list.
        if (verificador == null) {
            return;
        }
        // The signer list is read whether verificar returned true or false, so results of failed
        // signatures are printed as well.
        List verifiedSigs = verificador.getVerifiedCerts();
        try {
            for (int i = 0; i < verifiedSigs.size(); i++) {
                Verified umVerified = (Verified) verifiedSigs.get(i);
                System.out.println("RESULTADO="+umVerified.getResult());
                System.out.println("NOME="+umVerified.getCert().getSubjectName());                
                String cpf = "";
                String rg = "";
                // Certificates without the ICP-Brasil otherName give null here; CPF and RG then stay
                // empty.
                try {
                    if (umVerified.getCert().getStrCPF() != null)
                        cpf = umVerified.getCert().getStrCPF();
                    // RG is printed only with its issuing body, as "RG/issuing body".
                    if (umVerified.getCert().getStrRG() != null && umVerified.getCert().getStrOrgaoEmissor() != null)
                        rg = umVerified.getCert().getStrRG()+"/"+umVerified.getCert().getStrOrgaoEmissor();
                }
                catch (Exception e) {
                    /*Certificado sem esses campos: continuar executando*/
                }
                System.out.println("CPF="+cpf);
                System.out.println("RG="+rg);
                if (umVerified.getSigningDate() != null)
                    System.out.println("DATA DA ASSINATURA="+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(umVerified.getSigningDate()));
                if (umVerified.getCert().getNotBefore() != null && umVerified.getCert().getNotAfter() != null)
                    System.out.println("VALIDADE="+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(umVerified.getCert().getNotBefore())+" até "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(umVerified.getCert().getNotAfter()));
                System.out.println("EMISSOR="+umVerified.getCert().getIssuerName());
                System.out.println("SERIAL="+umVerified.getCert().getSerialNumber());
                System.out.println("ALGORITMO="+umVerified.getSigningAlgorithm());
                System.out.println("TIPO="+umVerified.getCert().getType());
            }
        }
        catch (Exception e) {
            // An exception here stops the listing of any remaining signers.
            e.printStackTrace();
        }
    }
}
