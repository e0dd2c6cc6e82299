/*
 * Tests EstoqueHelpper.atualizarEstoque on note 3 against the per-test H2 database. Each case
 * arranges its rows with sql and runs the call through EventosHelpperTest.inSession, so a refused
 * call rolls back. It then reads the items' STATUSNOTA and ATUALESTOQUE back through itens. The
 * cases cover a short item waiting for a release, products that are not checked, a missing stock
 * row, an already released note and serial numbers.
 */
package br.com.meldaria.mgewms.model.helpper;

import static br.com.meldaria.mgewms.model.helpper.EventosHelpperTest.inSession;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.mgewms.WmsTestBase;
import br.com.meldaria.mgewms.model.exceptions.EstoqueException;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** EstoqueHelpper.atualizarEstoque, the host's call that validates each item's stock (validarEstoque) on a note. */
class EstoqueHelpperTest extends WmsTestBase {
    private static final BigDecimal NOTA = new BigDecimal(3);

    /** Note 3 (a TOP that delays the stock update and takes stock out) sells 5 of product 1 (3 in stock) and 4 of product 2 (10). */
    @BeforeEach
    void rows() {
        // Item 1 asks for 5 against 3 in stock, a shortfall of 2, while item 2 asks for 4 against
        // 10 and fits.
        sql("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('com.aceita.liberacao.estoque.com.senha', 'S');\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, VALIDAEST) VALUES (1, 'PARAFUSO', 'A'), (2, 'PORCA', NULL);\n"
            + "INSERT INTO TGFEST (CODEMP, CODLOCAL, CODPROD, CONTROLE, ESTOQUE) VALUES (1, 0, 1, ' ', 3), (1, 0, 2, ' ', 10);\n"
            + "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ADIARATUALEST, ATUALEST, ATUALESTMP) VALUES\n"
            + " (700, TIMESTAMP '2024-01-01 00:00:00', 'V', 'S', 'B', '0');\n"
            + "INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, CODTIPOPER, DHTIPOPER) VALUES (3, 'V', 'A', 700, TIMESTAMP '2024-01-01 00:00:00');\n"
            + "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, CODLOCALORIG, QTDNEG, STATUSNOTA, ATUALESTOQUE, USOPROD, RESERVA)\n"
            + " VALUES (3, 1, 1, 1, ' ', 0, 5, 'P', 0, 'R', 'N'), (3, 2, 1, 2, ' ', 0, 4, 'P', 0, 'R', 'N');\n");
    }

    private static String itens() throws Exception {
        // Joins each item's STATUSNOTA and ATUALESTOQUE in sequence order, for example 'P0,P0'
        // before the update and 'A-1,A-1' after it.
        return String.valueOf(value("SELECT LISTAGG(STATUSNOTA || ATUALESTOQUE, ',') WITHIN GROUP (ORDER BY SEQUENCIA) FROM TGFITE WHERE NUNOTA = 3"));
    }

    private static String falha() {
        // inSession rolls the transaction back when the call throws, so the items are unchanged
        // after each refusal.
        return assertThrows(EstoqueException.class, () -> inSession(() -> {
            new EstoqueHelpper().atualizarEstoque(NOTA);
            return null;
        })).getMessage();
    }

    @Test
    void atualizarEstoqueNeedsAReleaseForTheShortItemThenSetsEveryItem() throws Exception {
        assertEquals("Estoque insuficiente. Este item não será efetivado.", falha());
        // The refusal of item 1 also leaves item 2 untouched, so no partial update survives.
        assertEquals("P0,P0", itens());

        // The release request of the item (event 10, the note's key and the item's sequence) covers the shortfall of 2.
        sql("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHLIB, VLRLIBERADO) VALUES (3, 'TGFCAB', 10, 1, LOCALTIMESTAMP, 2);\n");
        // A release of 2 is still refused; the update goes through only after the value is raised
        // to 3.
        assertEquals("Estoque insuficiente. Este item não será efetivado.", falha());
        sql("UPDATE TSILIB SET VLRLIBERADO = 3;\n");
        inSession(() -> {
            new EstoqueHelpper().atualizarEstoque(NOTA);
            return null;
        });
        // On success every item is set, not only the short one.
        assertEquals("A-1,A-1", itens());
    }

    @Test
    void validarEstoqueRefusesMissingOrShortStockUnlessTheProductIsNotChecked() throws Exception {
        // Product 1 is no longer checked, so only product 2 can fail, now with 1 in stock for 4
        // asked.
        sql("UPDATE TGFPRO SET VALIDAEST = 'N' WHERE CODPROD = 1;\nUPDATE TGFEST SET ESTOQUE = 1 WHERE CODPROD = 2;\n");
        assertEquals("Estoque insuficiente.\nEmpresa: 1\nProduto: 2 - PORCA", falha());
        // Without a stock row for the new local and control, the message names local 5 and control
        // L1.
        sql("DELETE FROM TGFEST WHERE CODPROD = 2;\nUPDATE TGFITE SET CODLOCALORIG = 5, CONTROLE = 'L1' WHERE SEQUENCIA = 2;\n");
        assertEquals("Inativo ou inexistente na tabela de Estoque.\nEmpresa: 1\nProduto: 2 - PORCA\nLocal: 5\nControle: L1", falha());

        // Neither refusal changed the items.
        assertEquals("P0,P0", itens());

        // A note already released (L) is left as it is.
        sql("UPDATE TGFCAB SET STATUSNOTA = 'L';\n");
        inSession(() -> {
            new EstoqueHelpper().atualizarEstoque(NOTA);
            return null;
        });
        // The released note is skipped, so both items keep P0.
        assertEquals("P0,P0", itens());
    }

    @Test
    void serialProductsMustNotGoBelowZeroOrAboveOne() throws Exception {
        // TIPCONTEST E together with VALIDAEST N leaves the serial rule as the only possible
        // refusal; released note 4 already holds -1 for serial S1.
        sql("UPDATE TGFPRO SET TIPCONTEST = 'E', VALIDAEST = 'N';\n"
            + "INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA) VALUES (4, 'V', 'L');\n"
            + "INSERT INTO TGFSER (NUNOTA, CODPROD, SERIE, ATUALESTOQUE) VALUES (3, 1, 'S1', 0), (4, 1, 'S1', -1);\n");
        Exception e = assertThrows(Exception.class, () -> inSession(() -> {
            new EstoqueHelpper().atualizarEstoque(NOTA);
            return null;
        }));
        // Note 4 already took S1 out, so another exit from note 3 would bring the serial below
        // zero.
        assertEquals("Produto : 1 com Série 'S1' inválida.\nAvise seu Gerente!", e.getMessage());
        // The rollback leaves note 3's serial row at 0.
        assertEquals(new BigDecimal(0), value("SELECT ATUALESTOQUE FROM TGFSER WHERE NUNOTA = 3"));
        // With the serial's entry on the other note, this note may take it out.
        sql("UPDATE TGFSER SET ATUALESTOQUE = 1 WHERE NUNOTA = 4;\n");
        inSession(() -> {
            new EstoqueHelpper().atualizarEstoque(NOTA);
            return null;
        });
        // Once note 4 holds the entry, the exit is recorded as -1 on note 3's serial row.
        assertEquals(new BigDecimal(-1), value("SELECT ATUALESTOQUE FROM TGFSER WHERE NUNOTA = 3"));
        assertEquals("A-1,A-1", itens());
    }
}
