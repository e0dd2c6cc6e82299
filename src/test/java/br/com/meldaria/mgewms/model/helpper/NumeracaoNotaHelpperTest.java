/*
 * Checks how NumeracaoNotaHelpper.getInformacaoNumeracao picks a note number. Before each test,
 * two TOPs (900 on base V, 901 on base P), two VENDA numbering rows for company 1 and five note
 * headers are seeded. numerar wraps the varying inputs into a ParamNota fixed on date DIA and TOP
 * 900 and runs the call in a session. Tests check the returned number, model and printer, and the
 * ULTCOD written back after a successful call.
 */
package br.com.meldaria.mgewms.model.helpper;

import static br.com.meldaria.mgewms.model.helpper.EventosHelpperTest.inSession;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;
import br.com.meldaria.mgewms.model.helpper.NumeracaoNotaHelpper.InformacaoNumeracao;
import br.com.meldaria.mgewms.model.helpper.NumeracaoNotaHelpper.ParamNota;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** NumeracaoNotaHelpper.getInformacaoNumeracao: the number the host gives a new note. */
class NumeracaoNotaHelpperTest extends WmsTestBase {
    /**
     * 10/05, the day of note 7, which date-checked numbering looks at.
     */
    private static final Timestamp DIA = Timestamp.valueOf("2024-05-10 00:00:00");

    /** Sales (base V) of company 1 numbered by company from TGFNUM VENDA (last 5); notes 6, 7 and 9 exist, 7 on 10/05. */
    @BeforeEach
    void rows() {
        // The blank series starts from 5 with model 55 and printer LPT1, and series 2 starts from
        // 40. Both have ULTNOTATALAO 0 until a test changes it. Note 8 sits on TOP 901, so it does
        // not block base V.
        sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, BASENUMERACAO) VALUES (900, TIMESTAMP '2024-01-01 00:00:00', 'V'),\n"
            + " (901, TIMESTAMP '2024-01-01 00:00:00', 'P');\n"
            + "INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD, ULTNOTATALAO, MODNOTAFIS, IMPNOTA) VALUES ('VENDA', 1, ' ', 5, 0, 55, 'LPT1'),\n"
            + " ('VENDA', 1, '2', 40, 0, 65, 'LPT2');\n"
            + "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, SERIENOTA, CODEMP, CODTIPOPER, DHTIPOPER, DTNEG) VALUES\n"
            + " (1, 6, '1', 1, 900, TIMESTAMP '2024-01-01 00:00:00', DATE '2024-05-09'), (2, 7, '1', 1, 900, TIMESTAMP '2024-01-01 00:00:00', DATE '2024-05-10'),\n"
            + " (3, 9, '1', 1, 900, TIMESTAMP '2024-01-01 00:00:00', DATE '2024-05-11'), (4, 8, '1', 1, 901, TIMESTAMP '2024-01-01 00:00:00', DATE '2024-05-11'),\n"
            + " (5, 41, '2', 1, 900, TIMESTAMP '2024-01-01 00:00:00', DATE '2024-05-11');\n");
    }

    private static InformacaoNumeracao numerar(BigDecimal numNota, String base, String tipoNumeracao, String validaData, String serie)
            throws Exception {
        // Only the number, base, numbering kind, date flag and series change between tests.
        ParamNota nota = new ParamNota(numNota, BigDecimal.ONE, null, null, DIA, base, tipoNumeracao, new BigDecimal(900), validaData, serie);
        return inSession(() -> NumeracaoNotaHelpper.getInformacaoNumeracao(nota, BigDecimal.ZERO));
    }

    @Test
    void getInformacaoNumeracaoTakesTheFirstFreeNumberAfterTheLastAndRecordsIt() throws Exception {
        // Base V, kind F, no date check, no given number and the blank series.
        InformacaoNumeracao info = numerar(null, "V", "F", "N", null);
        // 6 and 7 are taken by sales; 8 belongs to another numbering base.
        assertEquals(new BigDecimal(8), info.ultimoNumero);
        // Model and printer come from the same blank-series row that held the last number.
        assertEquals(new BigDecimal(55), info.modeloNota);
        assertEquals("LPT1", info.nomeImpressora);
        // The chosen number is stored back as the row's new last number.
        assertEquals(new BigDecimal(8), value("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'VENDA' AND SERIE = ' '"));
    }

    @Test
    void numberingBySeriesOrDateAndAGivenNumber() throws Exception {
        // Kind S reads series 2: after 40, number 41 is taken by the series-2 note, so the result
        // is 42.
        assertEquals(new BigDecimal(42), numerar(null, "V", "S", "N", "2").ultimoNumero);
        assertEquals(new BigDecimal(42), value("SELECT ULTCOD FROM TGFNUM WHERE SERIE = '2'"));
        // With date validation: the highest number of that day plus one.
        assertEquals(new BigDecimal(8), numerar(null, "V", "F", "S", null).ultimoNumero);
        // A given number is only checked against the notes.
        assertEquals(new BigDecimal(20), numerar(new BigDecimal(20), "V", "F", "N", null).ultimoNumero);
        // A given 9 collides with existing note 9, so it is refused with this message.
        assertEquals("Já existe uma nota com esta numeração!",
            assertThrows(IllegalArgumentException.class, () -> numerar(new BigDecimal(9), "V", "F", "N", null)).getMessage());
    }

    @Test
    void dateNumberingWithANegativeLimitOrATakenNumberOfThatDay() throws Exception {
        // A negative limit on the blank series; date numbering is then expected to give 6 instead
        // of 8.
        sql("UPDATE TGFNUM SET ULTNOTATALAO = -100 WHERE SERIE = ' ';\n");
        assertEquals(new BigDecimal(6), numerar(null, "V", "F", "S", null).ultimoNumero);
        // A second note dated 10/05, with number 12.
        sql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, SERIENOTA, CODEMP, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (6, 12, '1', 1, 900, TIMESTAMP '2024-01-01 00:00:00', DATE '2024-05-10');\n");
        // With the date checked, a given 7, already used on 10/05 by note 2, is refused.
        assertThrows(IllegalArgumentException.class, () -> numerar(new BigDecimal(7), "V", "F", "S", null));
    }

    @Test
    void manualBaseMissingControlAndExhaustedNumbersAreRefused() throws Exception {
        // A manual base (S) accepts a given number as it is.
        assertEquals(new BigDecimal(77), numerar(new BigDecimal(77), "S", "F", "N", null).ultimoNumero);
        // Without a given number, the manual base fails with a message that names TOP 900.
        assertTrue(assertThrows(MGEModelException.class, () -> numerar(null, "S", "F", "N", null)).getMessage()
            .startsWith("Base de Numeração da TOP 900 marcada para Manual"));
        // Base P finds no numbering setup and fails with an IllegalStateException.
        assertTrue(assertThrows(IllegalStateException.class, () -> numerar(null, "P", "F", "N", null)).getMessage()
            .startsWith("Numeração não configurada."));
        // The next free number after 5 is 8 (6 and 7 are taken), which lies above the limit 7, and
        // the call reports the numbers as exhausted.
        sql("UPDATE TGFNUM SET ULTNOTATALAO = 7 WHERE SERIE = ' ';\n");
        assertEquals("Números disponíveis para numeração automática acabaram! Avise o seu gerente!",
            assertThrows(IllegalStateException.class, () -> numerar(null, "V", "F", "N", null)).getMessage());
    }
}
