/*
 * Runs each command-line program end to end, captures its standard output, and matches prefixes
 * and substrings of the printed key=value lines. The cases are an attached signature with two
 * signers, a detached signature with matching and with altered data, an expired certificate, a
 * file that is not a signature, and a round trip that feeds Splitter's outputs back into
 * IsAttached and Tester. The expected text assumes "\n" line endings.
 */
package br.gov.talvonia.util.security.certificacao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Runs Tester, IsAttached and Splitter through their main on the fixtures in src/test/resources
 * (made with ../shared/fixtures/make.sh) and reads what they print.
 */
public class ProgramasTest {

    private static final String DIR = "src/test/resources/";

    /**
     * Swaps System.out for an in-memory buffer and runs the program's main. The finally block
     * restores the original stream, so an exception cannot leave later tests printing into the
     * buffer.
     */
    private static String executar(Consumer<String[]> programa, String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(saida, true));
        try {
            programa.accept(args);
        } finally {
            System.setOut(original);
        }
        return saida.toString();
    }

    @Test
    public void testerVerificaAnexadaComDoisSignatarios() {
        String saida = executar(Tester::main, DIR + "duas.p7s");
        // The overall result comes first, then one block per signer in signer order, each opening
        // with RESULTADO and NOME. The signing date varies, so only its label is matched.
        assertTrue(saida, saida.startsWith("Resultado Geral=OK\nRESULTADO=OK\nNOME=FULANO DE TAL:12345678909\nCPF=12345678909\nRG=000001234567890/SSP/SC\nDATA DA ASSINATURA="));
        assertTrue(saida, saida.contains("RESULTADO=OK\nNOME=BELTRANA SILVA:45678912305\nCPF=45678912305\nRG=000000009876543/DETRAN\n"));
        assertTrue(saida, saida.contains("ALGORITMO=SHA-256withRSA\nTIPO=X.509\n"));
    }

    @Test
    public void testerVerificaDestacadaComSeusDados() {
        assertTrue(executar(Tester::main, DIR + "destacada.p7s", DIR + "dados.txt").startsWith("Resultado Geral=OK\nRESULTADO=OK\n"));

        // With altered data the digest no longer matches, so no signer may report OK, yet the
        // signer's block with its name must still be printed.
        String saida = executar(Tester::main, DIR + "destacada.p7s", DIR + "alterados.txt");
        assertFalse(saida, saida.startsWith("Resultado Geral=OK"));
        assertFalse(saida, saida.contains("RESULTADO=OK"));
        assertTrue(saida, saida.contains("\nRESULTADO=") && saida.contains("\nNOME=FULANO DE TAL:12345678909\n"));
    }

    @Test
    public void testerRecusaCertificadoVencido() {
        String saida = executar(Tester::main, DIR + "vencida.p7s");
        assertTrue(saida, saida.startsWith("Resultado Geral=certificate expired"));
        // The expired certificate's message becomes both the overall and the per-signer result.
        // The empty CPF and RG lines show that this certificate carries no ICP-Brasil data.
        assertTrue(saida, saida.contains("\nRESULTADO=certificate expired") && saida.contains("\nNOME=CICRANO VENCIDO\nCPF=\nRG=\n"));
    }

    @Test
    public void arquivoQueNaoEAssinatura() {
        String saida = executar(Tester::main, DIR + "lixo.p7s");
        // For a file that is not a signature, only the overall line with a non-empty message is
        // expected and no signer block. IsAttached's output need only end with false.
        assertTrue(saida, saida.startsWith("Resultado Geral=") && saida.length() > "Resultado Geral=\n".length());
        assertFalse(saida, saida.contains("OK") || saida.contains("RESULTADO="));
        assertTrue(executar(IsAttached::main, DIR + "lixo.p7s").endsWith("false\n"));
    }

    @Test
    public void isAttachedDizSeTrazOConteudo() {
        assertEquals("true\n", executar(IsAttached::main, DIR + "duas.p7s"));
        assertEquals("false\n", executar(IsAttached::main, DIR + "destacada.p7s"));
    }

    @Test
    public void splitterSeparaAssinaturaEDados() throws Exception {
        // Splitter is expected to print OK, then the path of the detached signature, then the path
        // of the extracted data. The finally block deletes both files.
        String[] linhas = executar(Splitter::main, DIR + "duas.p7s").split("\n");
        try {
            assertEquals("OK", linhas[0]);
            assertArrayEquals(Files.readAllBytes(Paths.get(DIR + "dados.txt")), Files.readAllBytes(Paths.get(linhas[2])));
            assertEquals("false\n", executar(IsAttached::main, linhas[1]));
            String saida = executar(Tester::main, linhas[1], linhas[2]);
            assertTrue(saida, saida.startsWith("Resultado Geral=OK\nRESULTADO=OK\nNOME=FULANO DE TAL:12345678909\n"));
            assertTrue(saida, saida.contains("RESULTADO=OK\nNOME=BELTRANA SILVA:45678912305\n"));
        } finally {
            new File(linhas[1]).delete();
            new File(linhas[2]).delete();
        }
    }
}
