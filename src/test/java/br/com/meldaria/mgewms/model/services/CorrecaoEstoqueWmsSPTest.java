/*
 * Calls corrigeEstoqueMgeWms to set TGFEST stock to the WMS total of one product, or of all
 * products when CODPROD is absent, and checks the number of corrections reported.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.mgewms.WmsTestBase;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CorrecaoEstoqueWmsSPTest extends WmsTestBase {
    private static final String SP = "CorrecaoEstoqueWmsSP.corrigeEstoqueMgeWms";

    /**
     * Strips trailing zeros so that 8.000000 compares as 8.
     */
    private static String fiscal(int codProd) throws Exception {
        return ((BigDecimal) value("SELECT ESTOQUE FROM TGFEST WHERE CODPROD = " + codProd)).stripTrailingZeros().toPlainString();
    }

    @Test
    void corrigeEstoqueMgeWmsSetsTheErpStockToTheWmsTotalOfTheProductOrOfAll() throws Exception {
        // Product 10 has ESTOQUEVOLPAD 5 on address 10 and 3 on address 11 (ESTOQUE 1 in CX), so
        // the expected 8 is the sum of ESTOQUEVOLPAD, not of ESTOQUE; product 11 totals 2 and has
        // no TGFEST row yet.
        sql("INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES"
            + " (1, ' ', 10, 10, 'UN', 5, 5), (1, ' ', 11, 10, 'CX', 1, 3), (1, ' ', 10, 11, 'UN', 2, 2);\n"
            + "INSERT INTO TGFEST (CODEMP, CODLOCAL, CODPROD, CONTROLE, ESTOQUE) VALUES (1, 0, 10, ' ', 99);");
        assertEquals("1", call(SP, "<correcaoEstoque><CODPROD>10</CODPROD><NUIVT/></correcaoEstoque>").getChildText("correcoes"));
        assertEquals("8", fiscal(10));
        assertEquals(null, value("SELECT ESTOQUE FROM TGFEST WHERE CODPROD = 11"));
        // With no CODPROD every product is corrected, yet only one correction is counted: product
        // 10 already holds 8.
        assertEquals("1", call(SP, "<correcaoEstoque><NUIVT/></correcaoEstoque>").getChildText("correcoes"));
        assertEquals("2", fiscal(11));
        // A request without a NUIVT element corrects nothing.
        assertEquals("0", call(SP, "<correcaoEstoque/>").getChildText("correcoes"));
    }
}
