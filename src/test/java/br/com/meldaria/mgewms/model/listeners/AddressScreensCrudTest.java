/*
 * Runs two address listeners through the CRUD service: each test sends a dataSet request with the
 * inherited call helper and reads the XML response, or uses error to read the message of a refused
 * save. The seed gives company 1 loss address 14 and five addresses: 12 on company 2, 13 inactive
 * and 15 holding dock 1. It also puts stock at address 11 and adds two TDDCAM field entries for
 * TGWEND.
 */
package br.com.meldaria.mgewms.model.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DocasCrudListener and EnderecoArmazenagemCrudListener through the runner's CRUD service. */
class AddressScreensCrudTest extends WmsTestBase {
    private static final String LOAD = "CRUDServiceProvider.loadRecords";
    private static final String SAVE = "CRUDServiceProvider.saveRecord";

    @BeforeEach
    void rows() {
        sql("INSERT INTO TGFEMP (CODEMP, CODENDPERDA) VALUES (1, 14);\n"
            + "INSERT INTO TGWEND (CODEND, CODEMP, ENDERECO, DESCREND, TIPO, ANALITICO, ATIVO, EXCLCONF, ENDMOVVERTICAL) VALUES\n"
            + " (11, 1, '01.01', 'APTO', 'AP', 'S', 'S', 'N', 'N'), (12, 2, '01.02', 'APTO', 'AP', 'S', 'S', 'N', 'N'),\n"
            + " (13, 1, '01.03', 'INATIVO', 'AP', 'S', 'N', 'N', 'N'), (14, 1, '01.04', 'PERDA', 'AP', 'S', 'S', 'N', 'N'),\n"
            + " (15, 1, '09.01', 'DOCA', 'AP', 'S', 'S', 'N', 'N');\n"
            + "INSERT INTO TGWDCA (CODDOCA, CODEND, SITUACAO) VALUES (1, 15, 'L');\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE) VALUES (1, ' ', 11, 10, 'UN', 3);\n"
            + "INSERT INTO TDDCAM (NUMERO, NOME, NOMETABELA) VALUES (900, 'POSSUIESTOQUE', 'TGWEND'), (901, 'ENDERECO', 'TGWEND');\n");
    }

    @Test
    void enderecoArmazenagemKeepsCountableAddressesAndMarksTheirStock() throws Exception {
        // Of the five addresses only 11 and 12 are expected: 13 is inactive, 14 is company 1's
        // loss address and 15 holds dock 1.
        Element records = call(LOAD, "<dataSet rootEntity=\"EnderecoArmazenagem\"/>").getChild("records");
        assertEquals(2, records.getChildren().size());
        Element first = (Element) records.getChildren().get(0);
        Element second = (Element) records.getChildren().get(1);
        assertEquals("11", first.getAttributeValue("CODEND"));
        // Address 11 holds 3 units in TGWEST. Address 12 holds none and has no pending count.
        assertEquals("Sim", first.getAttributeValue("POSSUIESTOQUE"));
        assertEquals("Não", second.getAttributeValue("POSSUIESTOQUE"));
        assertEquals("Não", second.getAttributeValue("POSSUICONTPEND"));

        // The criteria parameter narrows the list to company 2, leaving address 12.
        Element narrowed = call(LOAD, "<dataSet rootEntity=\"EnderecoArmazenagem\"><criteria expression=\"this.CODEMP = ?\">"
            + "<parameter type=\"N\">2</parameter></criteria></dataSet>").getChild("records");
        assertEquals(1, narrowed.getChildren().size());
        assertEquals("12", narrowed.getChild("record").getAttributeValue("CODEND"));
    }

    @Test
    void enderecoArmazenagemMetadataShowsTheComputedStockField() throws Exception {
        // Criteria 1 = 0 returns no records but still the field metadata. The two fields are the
        // two TDDCAM entries seeded for TGWEND, and both are expected visible.
        Element metadata = call(LOAD, "<dataSet rootEntity=\"EnderecoArmazenagem\" metadata=\"true\"><criteria expression=\"1 = 0\"/></dataSet>")
            .getChild("metadata");
        for (Object field : metadata.getChildren("field")) {
            assertEquals("S", ((Element) field).getAttributeValue("visivel"), ((Element) field).getAttributeValue("nome"));
        }
        assertEquals(2, metadata.getChildren("field").size());
    }

    @Test
    void docasAreRestrictedToTheUsersCompaniesAndAnAddressHoldsOneDock() throws Exception {
        // With a second dock on address 12 and no TSIUEM rows for user 0, both docks are listed.
        sql("INSERT INTO TGWDCA (CODDOCA, CODEND, SITUACAO) VALUES (2, 12, 'L');");
        assertEquals(2, call(LOAD, "<dataSet rootEntity=\"Doca\"/>").getChild("records").getChildren().size());
        // Granting user 0 company 2 limits the list to dock 2, whose address 12 belongs to company
        // 2.
        sql("INSERT INTO TSIUEM (CODUSU, CODEMP, PERMITE) VALUES (0, 2, 'S');");
        Element records = call(LOAD, "<dataSet rootEntity=\"Doca\"/>").getChild("records");
        assertEquals(1, records.getChildren().size());
        assertEquals("2", records.getChild("record").getAttributeValue("CODDOCA"));

        // Dock 3 takes address 11, which no dock uses yet.
        call(SAVE, "<dataSet rootEntity=\"Doca\"><values><field name=\"CODDOCA\" type=\"N\">3</field>"
            + "<field name=\"CODEND\" type=\"N\">11</field><field name=\"SITUACAO\">L</field></values></dataSet>");
        // Dock 4 on the same address 11 is refused, and the message names dock 3.
        String msg = error(SAVE, "<dataSet rootEntity=\"Doca\"><values><field name=\"CODDOCA\" type=\"N\">4</field>"
            + "<field name=\"CODEND\" type=\"N\">11</field></values></dataSet>");
        assertTrue(msg.contains("A doca 3 já está utilizando o endereço 11"), msg);
        // The count covers docks 1, 2 and 3; the refused save added no row.
        assertEquals(3L, ((Number) value("SELECT COUNT(*) FROM TGWDCA")).longValue());
    }
}
