/*
 * Tests the JSON grid operations of ValidaEnderecoProdutoSP, each taking a list TIPOS of check
 * numbers and returning rows that carry the check code CODERRO, the message ERRO and the fields of
 * the offending record. Product check n gives code 99 + n (TIPOS 1 to 14 give 100 to 113), while
 * address, user and equipment checks 1 to 3 give 200-202, 300-302 and 400-402, and the company
 * check 1 gives a single kind of row. The fixture builds products, addresses, users, equipment and
 * companies that each break chosen checks, and byCheck folds a result into one sorted line such as
 * "{300=[5], 302=[6]}" so a whole grid is compared with one assertion. Optional filters in the
 * request body are shown to drop rows from every check they apply to.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import br.com.meldaria.mgewms.WmsTestBase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ValidaEnderecoProdutoSPTest extends WmsTestBase {
    /**
     * Prefix only; load appends the operation name after the dot.
     */
    private static final String SP = "ValidaEnderecoProdutoSP.";

    /** Products 1-7, addresses 10-13, users 0 and 5-8, equipment 1-3 and companies 1-2, each breaking some checks. */
    @BeforeEach
    void rows() {
        sql("INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND, CODEMP, PICKING) VALUES (10, '01.01', 'PICK 01', 1, 'S'),\n"
            + " (11, '01.02', 'PULMAO 01', 1, 'N'), (12, '02.01', 'PICK 02', 2, 'S'), (13, '01.05', 'PICK 03', 1, 'S');\n"
            + "INSERT INTO TGWEAS (CODAREASEP, CODENDINI, CODENDFIM) VALUES (1, 10, 10);\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODVOLRES, LASTRO, CAMADAS, DECQTD, CODGRUPOPROD, MARCA) VALUES\n"
            + " (1, 'P1', 'UN', 'UN', NULL, NULL, 0, 100, 'ACME'), (2, 'P2', 'UN', 'UN', 10, 5, 0, 100, 'ACME'),\n"
            + " (3, 'P3', 'UN', 'UN', 10, 5, 0, 200, 'ZETA'), (4, 'P4', 'UN', NULL, 10, 5, 0, 200, 'ZETA'),\n"
            + " (5, 'P5', 'UN', 'UN', 4, 3, 0, 200, 'ZETA'), (6, 'P6', 'KG', 'KG', 1, 1, 0, 200, 'ZETA'),\n"
            + " (7, 'P7', 'UN', 'UN', 1, 1, 0, 200, 'ZETA');\n"
            + "INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, CODBARRA, DIVIDEMULTIPLICA, QUANTIDADE, LASTRO, CAMADAS) VALUES\n"
            + " (2, 'UN', ' ', '789', 'M', 1, 10, 5), (2, 'CX', ' ', NULL, 'M', 6, NULL, NULL), (3, 'UN', ' ', '789', 'M', 1, 10, 5),\n"
            + " (4, 'UN', ' ', '444', 'M', 1, 10, 5), (4, 'CX', ' ', '4445', 'M', 12, 1, 5),\n"
            + " (5, 'UN', ' ', '555', 'M', 1, 4, 3), (5, 'CX', ' ', '5556', 'M', 6, 4, 3),\n"
            + " (6, 'KG', ' ', '666', 'M', 1, 1, 1), (6, 'G', ' ', '6667', 'D', 1000, NULL, NULL), (7, 'UN', ' ', '777', 'M', 1, 1, 1);\n"
            + "INSERT INTO TGWEXP (CODEND, CODPROD, CONTROLE, CODVOL, ESTMAXVOLPAD) VALUES (10, 1, ' ', 'UN', 50), (11, 3, ' ', 'UN', 50),\n"
            + " (10, 4, ' ', 'CX', 5), (10, 6, ' ', 'G', 1), (10, 7, ' ', 'PC', 1);\n"
            + "INSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE) VALUES (1, 0, ' ', 10, 1, 'UN', 5),\n"
            + " (1, 0, ' ', 11, 2, 'UN', 5);\n"
            + "INSERT INTO TGFEMP (CODEMP, UTILIZAWMS, CODENDRETEXP) VALUES (1, 'S', 10), (2, 'S', NULL), (3, 'N', NULL);\n"
            + "INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, ATIVO) VALUES (1, 'LOJA 1', 'LOJA UM LTDA', '1', 'S'),\n"
            + " (2, 'LOJA 2', 'LOJA DOIS LTDA', '2', 'S');\n"
            + "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, UTILIZAWMS, DESCROPER) VALUES (900, TIMESTAMP '2024-01-01 00:00:00', 'N', 'VENDA SEM WMS');\n"
            + "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER) VALUES (1, 1, 900, TIMESTAMP '2024-01-01 00:00:00');\n"
            + "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, PENDENTE) VALUES (1, 1, 1, 'UN', 'S');\n"
            + "INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, DTLIMACESSO, EMAIL, NIVEL, DTALTER) VALUES\n"
            + " (5, 'ANA', 2, NULL, 'ana@x', 1, TIMESTAMP '2024-03-04 05:06:07'), (6, 'BIA', 2, NULL, NULL, 1, NULL),\n"
            + " (7, 'CAIO', 3, NULL, NULL, 1, NULL), (8, 'DANI', 3, TIMESTAMP '2001-01-01 00:00:00', NULL, 1, NULL);\n"
            + "INSERT INTO TGWUSU (CODUSU, CODTAREFA) VALUES (5, 2), (6, 2), (7, 2);\n"
            + "INSERT INTO TGWUXU (CODUSU, CODVOL) VALUES (6, 'UN'), (7, 'UN'), (7, 'CX'), (7, 'KG'), (7, 'G');\n"
            + "INSERT INTO TGWTPE (CODTIPEQUIP, PESOMAX) VALUES (1, 500), (2, 500), (3, 500);\n"
            + "INSERT INTO TGWEQP (CODEQUIP, CODTIPEQUIP, DESCRICAO, ATIVO, TIPO) VALUES (1, 1, 'EMPILHADEIRA', 'S', 'E'),\n"
            + " (2, 2, 'PALETEIRA', 'S', 'P'), (3, 3, 'CARRINHO', 'S', 'C');\n"
            + "INSERT INTO TGWTEQ (CODTIPEQUIP, CODTAREFA) VALUES (2, 2), (3, 2);\n"
            + "INSERT INTO TGWTPV (CODTIPEQUIP, CODVOL) VALUES (2, 'UN'), (3, 'UN'), (3, 'CX'), (3, 'KG'), (3, 'G');\n");
    }

    private static JsonArray load(String operation, String requestBody) {
        // The grid is the JSON array under the key "result" of the response object.
        return jsonCall(SP + operation, requestBody).getAsJsonArray("result");
    }

    /** Check number -> the sorted values of key in the rows it returned, as text. */
    private static String byCheck(JsonArray rows, String key) {
        // TreeMap orders the codes as text, which matches numeric order because every code here
        // has three digits.
        Map<String, List<String>> checks = new TreeMap<>();
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            // Every row must have CODERRO and the requested key; values are compared as text, so
            // 10 and "10" give the same entry.
            checks.computeIfAbsent(row.get("CODERRO").getAsString(), k -> new ArrayList<>()).add(row.get(key).getAsString());
        }
        // Sorting each list makes the string independent of the order the rows arrive in; text
        // order puts "12" before "13".
        checks.values().forEach(values -> values.sort(null));
        // Map.toString gives the "{code=[values], ...}" form the assertions are written in.
        return checks.toString();
    }

    private static JsonObject first(JsonArray rows, String coderro) {
        for (JsonElement e : rows) {
            // Returns the first row in array order for that code, so checks that yield several
            // rows are read by their first one only.
            if (coderro.equals(e.getAsJsonObject().get("CODERRO").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // No row for the code fails the test as an assertion rather than with a null pointer.
        throw new AssertionError("no row of check " + coderro);
    }

    @Test
    void loadFieldsProdutoRunsAllFourteenChecks() {
        JsonArray rows = load("loadFieldsProduto", "{\"TIPOS\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14]}");
        // Product 4 appears under 105, 109, 110 and 113; 104 and 107 each flag two products and
        // the others one.
        assertEquals("{100=[1], 101=[2], 102=[2], 103=[3], 104=[2, 3], 105=[4], 106=[1], 107=[2, 6], 108=[1], 109=[4], 110=[4, 5],"
            + " 111=[5], 112=[6], 113=[4]}", byCheck(rows, "CODPROD"));
        // Product 4 has a box (CX) of 12 units while address 10 allows at most 5 in the standard
        // unit for it, so 5 < 12 puts it in check 105.
        JsonObject row = first(rows, "105");
        assertEquals("Produtos com est. máximo na un.padrão menor que 1 unidade do volume alternativo config. no endereço",
            row.get("ERRO").getAsString());
        assertEquals("01.01", row.get("ENDERECO").getAsString());
        assertEquals("5.000000", row.get("ESTMAX").getAsString());
        assertEquals("", row.get("LASTRO").getAsString());
        // Product 1 is pending on note 1, whose operation 900 does not use WMS, so check 108
        // carries that operation's description.
        assertEquals("VENDA SEM WMS", first(rows, "108").get("DESCROPER").getAsString());
        // Product 5's standard unit has a LASTRO of 4, shown with six decimals.
        assertEquals("4.000000", first(rows, "111").get("LASTRO").getAsString());
    }

    @Test
    void loadFieldsEnderecoRunsItsThreeChecks() {
        JsonArray rows = load("loadFieldsEndereco", "{\"TIPOS\":[1,2,3]}");
        // Address 10 is flagged under 200 alone, while addresses 12 and 13 appear under both 201
        // and 202.
        assertEquals("{200=[10], 201=[12, 13], 202=[12, 13]}", byCheck(rows, "CODEND"));
        JsonObject row = first(rows, "200");
        // Address 10 is configured for product 7 in PC, but product 7's only volume is UN, which
        // is also its standard unit.
        assertEquals("7", row.get("CODPROD").getAsString());
        assertEquals("PC", row.get("CODVOL").getAsString());
        assertEquals("UN", row.get("CODVOLPAD").getAsString());
        assertEquals("Unidade configurada indevidamente no endereço. Não é unidade alternativa do Produto", row.get("ERRO").getAsString());
    }

    @Test
    void loadFieldsUserRunsItsThreeChecks() {
        JsonArray rows = load("loadFieldsUser", "{\"TIPOS\":[1,2,3]}");
        // User 5 has a task (TGWUSU) but no unit in TGWUXU, which is what check 300 reports.
        assertEquals("{300=[5], 301=[0], 302=[6]}", byCheck(rows, "CODUSU"));
        JsonObject row = first(rows, "300");
        // DTALTER 2024-03-04 05:06:07 comes back as day/month/year with time; a null DTLIMACESSO
        // comes back as an empty string.
        assertEquals("04/03/2024 05:06:07", row.get("DTALTER").getAsString());
        assertEquals("", row.get("DTLIMACESSO").getAsString());
        assertEquals("Usuário sem unidade cadastrada", row.get("ERRO").getAsString());
    }

    @Test
    void loadFieldsEquipRunsItsThreeChecks() {
        JsonArray rows = load("loadFieldsEquip", "{\"TIPOS\":[1,2,3]}");
        assertEquals("{400=[1], 401=[1], 402=[2]}", byCheck(rows, "CODEQUIP"));
        // PESOMAX is the 500 of equipment type 2, shown with six decimals.
        assertEquals("500.000000", first(rows, "402").get("PESOMAX").getAsString());
        assertEquals("Produto com unidade cadastradas sem permissão de equipamento", first(rows, "402").get("ERRO").getAsString());
    }

    @Test
    void loadFieldsEmpresaFindsWmsCompaniesWithoutReturnAddress() {
        JsonArray rows = load("loadFieldsEmpresa", "{\"TIPOS\":[1]}");
        // Companies 1 and 2 use WMS, company 3 does not, and only 2 lacks CODENDRETEXP, so one
        // row.
        assertEquals(1, rows.size());
        JsonObject row = rows.get(0).getAsJsonObject();
        assertEquals("2", row.get("CODEMP").getAsString());
        assertEquals("LOJA DOIS LTDA", row.get("RAZAOSOCIAL").getAsString());
        assertEquals("Endereço de retorno não configurado", row.get("ERRO").getAsString());
    }

    @Test
    void requestFiltersNarrowEveryCheckTheyApplyTo() {
        // Without the filter 104 flags products 2 and 3; CODPROD 3 keeps only product 3.
        assertEquals("{103=[3], 104=[3]}",
            byCheck(load("loadFieldsProduto", "{\"TIPOS\":[4,5],\"CODPROD\":3}"), "CODPROD"));
        // GRUPO 100 and MARCA ACME leave products 1 and 2, so 104 drops product 3 and 106 keeps
        // product 1.
        assertEquals("{104=[2], 106=[1]}",
            byCheck(load("loadFieldsProduto", "{\"TIPOS\":[5,7],\"GRUPO\":100,\"MARCA\":\"ACME\"}"), "CODPROD"));
        assertEquals("{102=[2], 108=[1]}",
            byCheck(load("loadFieldsProduto", "{\"TIPOS\":[3,9],\"EMPRESA\":1}"), "CODPROD"));
        // The rows of 102 and 108 belong to company 1, so filtering on company 2 empties both.
        assertEquals(0, load("loadFieldsProduto", "{\"TIPOS\":[3,9],\"EMPRESA\":2}").size());
        // An address range goes by ENDERECO between those of the two codes: 13 ('01.05') lies in 11-12.
        assertEquals("{201=[12, 13]}",
            byCheck(load("loadFieldsEndereco", "{\"TIPOS\":[1,2],\"ENDINICIAL\":11,\"ENDFINAL\":12}"), "CODEND"));
        // Group 2 holds users 5 and 6, so user 0 of check 301 drops out.
        assertEquals("{300=[5], 302=[6]}",
            byCheck(load("loadFieldsUser", "{\"TIPOS\":[1,2,3],\"GRUPOUSUARIO\":2}"), "CODUSU"));
        assertEquals("{301=[0]}", byCheck(load("loadFieldsUser", "{\"TIPOS\":[2],\"USUARIO\":0}"), "CODUSU"));
        // TIPOS 1 and 3 give 400 and 402; type 2 keeps equipment 2 and drops equipment 1.
        assertEquals("{402=[2]}",
            byCheck(load("loadFieldsEquip", "{\"TIPOS\":[1,3],\"TIPOEQUIPAMENTO\":2}"), "CODEQUIP"));
        // Equipment 3 is flagged by none of the three checks, so filtering on it leaves nothing.
        assertEquals(0, load("loadFieldsEquip", "{\"TIPOS\":[1,2,3],\"EQUIPAMENTO\":3}").size());
        // Company 1 has a return address, so it never appears in this check.
        assertEquals(0, load("loadFieldsEmpresa", "{\"TIPOS\":[1],\"EMPRESA\":1}").size());
    }

    @Test
    void anEmptyCheckListGivesAnEmptyGrid() {
        // No check asked means no query rows at all, not an error.
        assertEquals(0, load("loadFieldsProduto", "{\"TIPOS\":[]}").size());
    }

    @Test
    void aCheckNumberTheCodeDoesNotNameFailsTheRequest() {
        // The company grid defines only check 1, so asking for 2 returns an error instead of an
        // empty grid.
        assertNotNull(jsonError(SP + "loadFieldsEmpresa", "{\"TIPOS\":[2]}"));
    }
}
