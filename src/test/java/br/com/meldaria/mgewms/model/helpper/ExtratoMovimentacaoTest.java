/*
 * Checks the movement statement from ExtratoMovimentacao.getExtratoMovimentacao against one task
 * seeded before each test: two finished moves of product 10 through address 102 and one open move
 * of product 11. Each test hands linhas a lambda that builds the statement. linhas runs it inside
 * a session and reduces every row to "NUTAREFA/SEQUENCIA" plus chosen columns, so assertions
 * compare plain strings in row order. Two overloads are exercised: a fourteen-argument one
 * filtered by address, quantity and note fields, and a fifteen-argument one opened by a boolean,
 * used with count rows that the last test adds to the seed.
 */
package br.com.meldaria.mgewms.model.helpper;

import static br.com.meldaria.mgewms.model.helpper.EventosHelpperTest.inSession;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgewms.WmsTestBase;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ExtratoMovimentacao.getExtratoMovimentacao: the statement of finished task items the host runs. */
class ExtratoMovimentacaoTest extends WmsTestBase {
    /**
     * A null typed as BigDecimal for the numeric arguments left unfiltered; String and Timestamp
     * arguments get a plain null instead.
     */
    private static final BigDecimal N = null;

    /** Task 1 stores the receipt of note 500 (NUMNOTA 1234, TOP 900): 5 UN from dock 101 to 102, then 2 from 102 to 103; one item still open. */
    @BeforeEach
    void rows() {
        // Address 102 is the destination of item 1 and the origin of item 2, so a statement by 102
        // can see both. Item 3 also touches 102 but is open, with no executor or times, and no
        // test expects it. NUMNOTA 1234 and TOP 900 reach the items only through receipt 1, which
        // links note 500 to task 1.
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'ANA');\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (10, 'PARAFUSO', 'UN'), (11, 'PORCA', 'UN');\n"
            + "INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND) VALUES (101, 'D1', 'DOCA 1'), (102, '01.01', 'APTO 01.01'), (103, '01.02', 'APTO 01.02');\n"
            + "INSERT INTO TGWTTA (CODTAREFA, DESCRTAREFA) VALUES (2, 'ARMAZENAGEM');\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO) VALUES (1, 2, 'A');\n"
            + "INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (900, TIMESTAMP '2024-01-01 00:00:00');\n"
            + "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODTIPOPER, DHTIPOPER) VALUES (500, 1234, 900, TIMESTAMP '2024-01-01 00:00:00');\n"
            + "INSERT INTO TGWREC (NURECEBIMENTO, NUNOTA, NUTAREFA) VALUES (1, 500, 1);\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODPROD, CONTROLE, CODENDORIGEM, CODENDDESTINO, QTDORIG, QTDDEST, CODVOLORIG,\n"
            + " CODVOLDEST, CODUSUEXEC, DHINICIALEXEC, DHFINALEXEC) VALUES\n"
            + " (1, 1, 'F', 10, 'LOTE-AB1', 101, 102, 5, 5, 'UN', 'UN', 5, TIMESTAMP '2024-05-10 08:00:00', TIMESTAMP '2024-05-10 08:30:00'),\n"
            + " (1, 2, 'F', 10, 'LOTE-AB1', 102, 103, 2, 2, 'UN', 'UN', 5, TIMESTAMP '2024-05-12 08:00:00', TIMESTAMP '2024-05-12 18:30:00'),\n"
            + " (1, 3, 'A', 11, ' ', 101, 102, 1, 1, 'UN', 'UN', NULL, NULL, NULL);\n");
    }

    /** "NUTAREFA/SEQUENCIA" of each row the statement returns, plus the given columns. */
    private static List<String> linhas(Callable<NativeSql> extrato, String... colunas) throws Exception {
        return inSession(() -> {
            List<String> linhas = new ArrayList<>();
            // extrato.call() builds the statement inside the session, and the result set is closed
            // before the session callback returns the list.
            try (ResultSet rs = extrato.call().executeQuery()) {
                while (rs.next()) {
                    StringBuilder linha = new StringBuilder(rs.getInt("NUTAREFA") + "/" + rs.getInt("SEQUENCIA"));
                    for (String coluna : colunas) {
                        // getString renders each value as the driver formats it, which is why
                        // QTDDEST reads "2.000000" in the last test.
                        linha.append(' ').append(rs.getString(coluna));
                    }
                    linhas.add(linha.toString());
                }
            }
            return linhas;
        });
    }

    /**
     * Called inside each lambda, so the wrapper is taken while the session opened by inSession is
     * active.
     */
    private static JdbcWrapper jdbc() {
        return EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    }

    @Test
    void getExtratoMovimentacaoListsTheFinishedMovesOfAnAddressWithTheirNote() throws Exception {
        // Only items 1 and 2 come back, by sequence. With quantity N the comparison kind ZERO
        // filters nothing, and product, origin and destination descriptions, executor name and
        // task kind are joined in from their tables.
        assertEquals(List.of("1/1 PARAFUSO DOCA 1 APTO 01.01 1234 900 ANA ARMAZENAGEM", "1/2 PARAFUSO APTO 01.01 APTO 01.02 1234 900 ANA ARMAZENAGEM"),
            linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(N, N, null, N, null, null, null, new BigDecimal(102), N, N, N,
                BigDecimal.ZERO, jdbc(), N), "DESCRPROD", "DESCRENDORIGEM", "DESCRENDDESTINO", "NUMNOTA", "CODTIPOPER", "NOMEUSU", "DESCRTAREFA"));
    }

    @Test
    void theFiltersOfTheAddressStatement() throws Exception {
        // Every call pins address 102. In the period case below, the window from 11/05 00:00 to
        // 12/05 09:00 keeps item 2, finished 12/05 18:30, because the end day counts whole, and
        // drops item 1, finished 10/05.
        BigDecimal end = new BigDecimal(102);
        // Item 1 moved 5 units and item 2 moved 2, so quantity 3 separates them: kind 1 (below)
        // keeps 1/2 on the next assertion.
        BigDecimal qtd = new BigDecimal(3);
        // tipo 1: quantity below, 2: above, other: equal.
        assertEquals(List.of("1/2"), linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(N, N, null, N, null, null, null, end, N, N,
            qtd, BigDecimal.ONE, jdbc(), N)));
        // Kind 2 (above 3) keeps item 1, which moved 5.
        assertEquals(List.of("1/1"), linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(N, N, null, N, null, null, null, end, N, N,
            qtd, new BigDecimal(2), jdbc(), N)));
        // Kind 3 falls to the equal case, and quantity 5 matches item 1 only.
        assertEquals(List.of("1/1"), linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(N, N, null, N, null, null, null, end, N, N,
            new BigDecimal(5), new BigDecimal(3), jdbc(), N)));
        // Period by day (the end day is whole), control anywhere in the text, TOP, task kind, note, executor, unit.
        assertEquals(List.of("1/2"), linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(N, N, null, N, null,
            Timestamp.valueOf("2024-05-11 00:00:00"), Timestamp.valueOf("2024-05-12 09:00:00"), end, N, N, N, BigDecimal.ZERO, jdbc(), N)));
        // All filters at once still keep both rows: the values 10, 5, "ab", 2, "UN", 900, 500 and
        // 1234 match the seeded product, executor, control (found inside "LOTE-AB1" despite the
        // case), task kind, unit, TOP, note and note number.
        assertEquals(2, linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(new BigDecimal(10), new BigDecimal(5), "ab", new BigDecimal(2),
            "UN", null, null, end, new BigDecimal(900), new BigDecimal(500), N, BigDecimal.ZERO, jdbc(), new BigDecimal(1234))).size());
        // "XY" appears nowhere in "LOTE-AB1", so the control filter empties the statement.
        assertEquals(0, linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(N, N, "XY", N, null, null, null, end, N, N, N,
            BigDecimal.ZERO, jdbc(), N)).size());
        // Task 1 is of kind 2, so asking for kind 3 returns nothing.
        assertEquals(0, linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(N, N, null, new BigDecimal(3), null, null, null, end, N, N, N,
            BigDecimal.ZERO, jdbc(), N)).size());
    }

    @Test
    void theProductStatementStartsAfterTheLastAdjustedCountOfTheAddress() throws Exception {
        // Address 102 gets a count on 11/05 tied to adjustment 1 and a later count on 13/05
        // without one.
        sql("INSERT INTO TGWAJE (NUAJUSTE) VALUES (1);\n"
            + "INSERT INTO TGWIVR (CODEND, DHCONTAGEM, NUAJUSTE) VALUES (102, TIMESTAMP '2024-05-11 00:00:00', 1), (102, TIMESTAMP '2024-05-13 00:00:00', NULL);\n");
        // Only item 2 is expected: item 1 finished on 10/05, before the adjusted count of 11/05.
        // Starting from the unadjusted count of 13/05 would have left no row.
        assertEquals(List.of("1/2 2.000000 UN"), linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(true, new BigDecimal(10), N, null, "O", null,
            null, null, new BigDecimal(102), N, jdbc(), N, N, N, N), "QTDDEST", "CODVOLDEST"));
        // With the address in the later argument and 10/05 as both ends of the period, item 1
        // comes back even though it precedes the adjusted count, showing its 5 units.
        assertEquals(List.of("1/1 5.000000 UN"), linhas(() -> ExtratoMovimentacao.getExtratoMovimentacao(true, new BigDecimal(10), N, null, null, null,
            Timestamp.valueOf("2024-05-10 00:00:00"), Timestamp.valueOf("2024-05-10 00:00:00"), N, new BigDecimal(102), jdbc(), N, N, N, N),
            "QTDDEST", "CODVOLDEST"));
    }
}
