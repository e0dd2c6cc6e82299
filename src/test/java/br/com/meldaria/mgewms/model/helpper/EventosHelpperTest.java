/*
 * Tests the EventosHelpper validations on note 1. Each validation runs inside inSession, and its
 * ValidationMessages are read back as "LEVEL: text" strings through reflection. Release requests
 * are TSILIB rows keyed by note, table TGFCAB and event, using event 8 for delay, 9 for days
 * without sale and 18 for confirmation. liberar grants a release with a given value, so each test
 * can show one value passing and a smaller one refused. inSession and messages are static and
 * package-visible, so EstoqueHelpperTest reuses them.
 */
package br.com.meldaria.mgewms.model.helpper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.mgewms.WmsTestBase;
import br.com.meldaria.modelcore.util.ValidationMessages;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The note validations the host calls on a TGFCAB note, each inside a JapeSession. */
class EventosHelpperTest extends WmsTestBase {
    private static final BigDecimal NOTA = BigDecimal.ONE;

    /** Note 1: an order of partner 10 under TOP 900 and sale type 1; partner 10 last bought 45 days ago (note 2). */
    @BeforeEach
    void rows() {
        // The 30 under com.quantidade.dias.sem.venda is the limit validarParceiroSemVenda compares
        // against. Note 2, dated 45 days ago, is the partner's last sale.
        sql("INSERT INTO TSIPAR (CHAVE, INTEIRO, LOGICO) VALUES ('com.dias.tolerancia.atraso.credito', 0, NULL),\n"
            + " ('com.dias.carencia.atraso', 3, NULL), ('com.atraso.por.matriz', NULL, 'N'), ('com.considera.baixa.futura', NULL, 'N'),\n"
            + " ('com.usa.tolerancia.inadimplencia', NULL, 'N'), ('com.calcular.desconto.indenizacao', NULL, 'S'),\n"
            + " ('com.quantidade.dias.sem.venda', 30, NULL);\n"
            + "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CLASSIFICMS, CODPARCMATRIZ, TOLERINADIMP) VALUES (10, 'MERCADO SOL', 'R', 0, 0);\n"
            + "INSERT INTO TGFTPV (CODTIPVENDA, DHTIPVENDA, PODECONSUMIDOR, SUBTIPOVENDA) VALUES (1, TIMESTAMP '2024-01-01 00:00:00', 'S', '2');\n"
            + "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, VALIDAATRASO, CLASSIFICMS) VALUES (900, TIMESTAMP '2024-01-01 00:00:00', 'P', 'S', 'R');\n"
            + "INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, DTNEG) VALUES\n"
            + " (1, 'P', 10, 900, TIMESTAMP '2024-01-01 00:00:00', 1, TIMESTAMP '2024-01-01 00:00:00', CURRENT_DATE),\n"
            + " (2, 'V', 10, 900, TIMESTAMP '2024-01-01 00:00:00', 1, TIMESTAMP '2024-01-01 00:00:00', DATEADD(DAY, -45, CURRENT_DATE));\n");
    }

    /** Runs call as the host does: in its transaction (committed on success, rolled back on failure), inside a JapeSession. */
    static <T> T inSession(Callable<T> call) throws Exception {
        // The transaction begins before the session opens and ends after it closes, so the session
        // lies wholly inside it.
        Database.begin();
        // ok turns true only after call returns; an exception leaves it false, and end then rolls
        // back.
        boolean ok = false;
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            T result = call.call();
            ok = true;
            return result;
        } finally {
            // Closing the session comes first, so it never outlives the transaction.
            JapeSession.close(hnd);
            Database.end(ok);
        }
    }

    /** "LEVEL: text" of each message. */
    @SuppressWarnings("unchecked")
    static List<String> messages(ValidationMessages messages) throws Exception {
        // The list is private, so it is read by reflection; each entry is a String array with the
        // level at index 0 and the text at index 1.
        Field field = ValidationMessages.class.getDeclaredField("messages");
        field.setAccessible(true);
        List<String> texts = new ArrayList<>();
        for (String[] message : (List<String[]>) field.get(messages)) {
            texts.add(message[0] + ": " + message[1]);
        }
        return texts;
    }

    /**
     * Updates every request with that event, which is at most one row in these tests. Setting
     * DHLIB and VLRLIBERADO together is what the tests treat as a granted release.
     */
    private static void liberar(int evento, String vlrLiberado) {
        sql("UPDATE TSILIB SET DHLIB = LOCALTIMESTAMP, VLRLIBERADO = " + vlrLiberado + " WHERE EVENTO = " + evento + ";\n");
    }

    @Test
    void validarAtrasoFilesARequestForAnOverduePartnerAndPassesOnceReleased() throws Exception {
        // One debt is 30 days overdue (150) and one fell due yesterday (999); the request records
        // the oldest delay, about 30 days.
        sql("INSERT INTO TGFFIN (CODPARC, DTVENC, RECDESP, PROVISAO, VLRDESDOB) VALUES (10, DATEADD(DAY, -30, CURRENT_DATE), 1, 'N', 150),\n"
            + " (10, DATEADD(DAY, -1, CURRENT_DATE), 1, 'N', 999);\n");
        assertEquals(List.of("ERROR: Aguardando liberação de limites."), messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))));
        BigDecimal dias = (BigDecimal) value("SELECT VLRATUAL FROM TSILIB WHERE NUCHAVE = 1 AND TABELA = 'TGFCAB' AND EVENTO = 8");
        // A range is checked rather than exactly 30, since the stored delay may carry a fraction
        // of a day.
        assertTrue(dias.doubleValue() >= 30 && dias.doubleValue() < 31, dias.toString());

        // Once the partner has paid, the untouched request is dropped; a new debt files it again.
        sql("UPDATE TGFFIN SET DHBAIXA = LOCALTIMESTAMP;\n");
        assertEquals(List.of(), messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))));
        // H2 returns COUNT(*) as a Long, hence 0L.
        assertEquals(0L, value("SELECT COUNT(*) FROM TSILIB"));
        sql("UPDATE TGFFIN SET DHBAIXA = NULL;\n");
        assertEquals(List.of("ERROR: Aguardando liberação de limites."), messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))));

        // A release of 40 covers the 30-day delay; the later release of 10 does not, and the note
        // is refused.
        liberar(8, "40");
        assertEquals(List.of(), messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))));
        liberar(8, "10");
        assertEquals(List.of("ERROR: Atraso acima do permitido na liberação."), messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))));
    }

    @Test
    void validarAtrasoOnlyWarnsForTopsMarkedAOrCashSalesAndSkipsOtherMovements() throws Exception {
        // The debt falls due on a fixed past date, so the warning text is predictable up to the
        // total.
        sql("INSERT INTO TGFFIN (CODPARC, DTVENC, RECDESP, PROVISAO, VLRDESDOB) VALUES (10, DATE '2024-02-01', 1, 'N', 1500.5);\n"
            + "UPDATE TGFTOP SET VALIDAATRASO = 'A';\n");
        String aviso = "WARNING: Cliente em atraso desde o dia 01/02/2024.\nTotal atrasado: ";
        // With VALIDAATRASO A the check only warns, starting with the date and the total.
        assertTrue(messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))).get(0).startsWith(aviso));
        sql("UPDATE TGFTOP SET VALIDAATRASO = 'S';\nUPDATE TGFTPV SET SUBTIPOVENDA = '1';\n");
        // With VALIDAATRASO back to S but sale subtype 1, the result is again only a warning.
        assertTrue(messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))).get(0).startsWith(aviso));
        // Neither warning files a release request.
        assertEquals(0L, value("SELECT COUNT(*) FROM TSILIB"));

        sql("UPDATE TGFCAB SET TIPMOV = 'C';\n");
        // A purchase movement (C) is skipped, with no messages at all.
        assertEquals(List.of(), messages(inSession(() -> EventosHelpper.validarAtraso(NOTA))));
        sql("UPDATE TGFCAB SET TIPMOV = 'V';\nUPDATE TGFTPV SET PODECONSUMIDOR = 'N';\nUPDATE TGFTOP SET CLASSIFICMS = 'C';\n");
        // This combination throws instead of adding a message: a sale type that may not serve
        // consumers with a TOP classified C.
        assertTrue(assertThrows(IllegalStateException.class, () -> inSession(() -> EventosHelpper.validarAtraso(NOTA)))
            .getMessage().startsWith("Tipo de Negociação não pode ser usado"));
    }

    @Test
    void validarParceiroSemVendaFilesARequestPastTheAllowedDaysAndPassesOnceReleased() throws Exception {
        assertEquals(List.of("ERROR: Aguardando liberação de limites."), messages(inSession(() -> EventosHelpper.validarParceiroSemVenda(NOTA))));
        // The request stores 45 days against the limit of 30, both with six decimals.
        assertEquals("45.000000/30.000000", value("SELECT VLRATUAL || '/' || VLRLIMITE FROM TSILIB WHERE NUCHAVE = 1 AND EVENTO = 9"));

        // A release of 60 covers 45 days; 40 does not.
        liberar(9, "60");
        assertEquals(List.of(), messages(inSession(() -> EventosHelpper.validarParceiroSemVenda(NOTA))));
        liberar(9, "40");
        assertEquals(List.of("ERROR: Dias sem venda acima do permitido na liberação."),
            messages(inSession(() -> EventosHelpper.validarParceiroSemVenda(NOTA))));
        // Once the request is marked REPROVADO, it is refused whatever value was released.
        sql("UPDATE TSILIB SET REPROVADO = 'S';\n");
        assertEquals(List.of("ERROR: Solicitação de Liberação reprovada."), messages(inSession(() -> EventosHelpper.validarParceiroSemVenda(NOTA))));
    }

    @Test
    void validarParceiroSemVendaWarnsOnANegativeLimitAndDropsAnUntouchedRequestWhenTheCheckPasses() throws Exception {
        sql("UPDATE TSIPAR SET INTEIRO = -30 WHERE CHAVE = 'com.quantidade.dias.sem.venda';\n");
        // A negative limit gives only a warning carrying the day count, 45.
        assertEquals(List.of("WARNING: Parceiro a 45 sem negociar."), messages(inSession(() -> EventosHelpper.validarParceiroSemVenda(NOTA))));

        sql("UPDATE TSIPAR SET INTEIRO = 60 WHERE CHAVE = 'com.quantidade.dias.sem.venda';\n"
            + "INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRLIBERADO) VALUES (1, 'TGFCAB', 9, 0, 0);\n");
        // With a limit of 60 the 45 days pass, and the request that was never released is deleted.
        assertEquals(List.of(), messages(inSession(() -> EventosHelpper.validarParceiroSemVenda(NOTA))));
        assertEquals(0L, value("SELECT COUNT(*) FROM TSILIB"));
        // null is refused before any database access, so this call runs outside inSession.
        assertThrows(IllegalArgumentException.class, () -> EventosHelpper.validarParceiroSemVenda(null));
    }

    @Test
    void validarLiberacaoConfirmacaoNeedsAReleasedRequest() throws Exception {
        assertEquals(List.of("ERROR: Nota exige liberação."), messages(inSession(() -> EventosHelpper.validarLiberacaoConfirmacao(NOTA, true))));
        // Without exigeLiberacao the check runs only on an existing request.
        assertEquals(List.of(), messages(inSession(() -> EventosHelpper.validarLiberacaoConfirmacao(NOTA, false))));
        sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRLIBERADO) VALUES (1, 'TGFCAB', 18, 0, 0);\n");
        assertEquals(List.of("ERROR: Nota exige liberação."), messages(inSession(() -> EventosHelpper.validarLiberacaoConfirmacao(NOTA, false))));
        liberar(18, "5");
        // A released request satisfies the check even when a release is required.
        assertEquals(List.of(), messages(inSession(() -> EventosHelpper.validarLiberacaoConfirmacao(NOTA, true))));
        // Note number zero is refused with IllegalArgumentException, again outside a session.
        assertThrows(IllegalArgumentException.class, () -> EventosHelpper.validarLiberacaoConfirmacao(BigDecimal.ZERO, true));
    }
}
