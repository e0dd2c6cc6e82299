/*
 * Loads task items through the CRUD service with the GerenciaWmsItensTarefa screen and checks the
 * fields that screen adds. These fields show whether an item has dependents, whether it depends on
 * other items and in what state, and the names of its executor and separation area. A TGWTDP row
 * pairs a dependent item (NUTAREFADEP, SEQUENCIADEP) with the item it depends on (NUTAREFA,
 * SEQUENCIA).
 */
package br.com.meldaria.mgewms.model.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.mgewms.WmsTestBase;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class GerenciaWmsItensTarefaCrudListenerTest extends WmsTestBase {

    /** The task's items as the management screen loads them through the CRUD service. */
    @SuppressWarnings("unchecked")
    private static List<Element> itens(int nuTarefa) throws Exception {
        // Items of one task ordered by sequence, so list index i holds sequence i + 1.
        return call("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"ItemTarefa\" screen=\"GerenciaWmsItensTarefa\">"
            + "<criteria expression=\"this.NUTAREFA = ? ORDER BY this.SEQUENCIA\"><parameter type=\"N\">" + nuTarefa
            + "</parameter></criteria></dataSet>").getChild("records").getChildren("record");
    }

    @Test
    void loadRecordsAddsDependenciesExecutorAndArea() throws Exception {
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'ANA');\n"
            + "INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP) VALUES (3, 'AREA A');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODUSUEXEC, CODAREASEP) VALUES (70, 1, 'A', 5, 3), (70, 2, 'A', 5, 3),\n"
            + " (70, 3, 'A', 5, 3), (71, 1, 'E', NULL, NULL), (72, 1, 'F', NULL, NULL);\n"
            + "INSERT INTO TGWTDP (NUTAREFADEP, SEQUENCIADEP, NUTAREFA, SEQUENCIA) VALUES (70, 1, 71, 1), (72, 1, 70, 2), (70, 3, 72, 1);\n");
        List<Element> itens = itens(70);
        assertEquals(3, itens.size());
        // Item 1 depends on 71/1, still in state E, so it shows as pending. Item 2 is what 72/1
        // depends on, so it has a dependent. Item 3 depends on 72/1, which is finished, so it
        // shows as concluded.
        String[][] expected = {{"N", "Sim (Pendente)"}, {"S", "N"}, {"N", "Sim (Concluídas)"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], itens.get(i).getAttributeValue("POSSUIDEPENDENTE"), "item " + (i + 1));
            assertEquals(expected[i][1], itens.get(i).getAttributeValue("DEPENDEDEOUTRA"), "item " + (i + 1));
            assertEquals("ANA", itens.get(i).getAttributeValue("NOMEUSUTAR"));
            assertEquals("AREA A", itens.get(i).getAttributeValue("NOMEAREASEP"));
        }
        // No executor and no area: the two names stay unset.
        assertNull(itens(71).get(0).getAttributeValue("NOMEUSUTAR"));
        assertNull(itens(71).get(0).getAttributeValue("NOMEAREASEP"));
    }

    @Test
    void eachItemShowsItsOwnExecutorAndTheAreaOfItsOwnSeparation() throws Exception {
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'ANA'), (6, 'BRUNO');\n"
            + "INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP) VALUES (3, 'AREA A'), (4, 'AREA B');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODUSUEXEC, CODAREASEP) VALUES (90, 1, 'A', 5, 3), (90, 2, 'A', 6, 4);\n");
        // Two items of one task with different executors and areas must each show their own names,
        // not those of the first item.
        List<Element> itens = itens(90);
        assertEquals("AREA A|AREA B", itens.get(0).getAttributeValue("NOMEAREASEP") + "|" + itens.get(1).getAttributeValue("NOMEAREASEP"));
        assertEquals("ANA|BRUNO", itens.get(0).getAttributeValue("NOMEUSUTAR") + "|" + itens.get(1).getAttributeValue("NOMEUSUTAR"));
    }

    @Test
    void aDaughterSeparationItemTakesTheDependenciesOfItsMotherItem() throws Exception {
        // Separation 1 runs task 80 and separation 2 runs task 81. TGWSVAR makes item 80/1 the
        // daughter of 81/1, which has dependent 82/1 and depends on finished item 83/1.
        sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO) VALUES (80, 1, 'A'), (81, 1, 'A'), (82, 1, 'A'), (83, 1, 'F');\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA) VALUES (1, 80), (2, 81);\n"
            + "INSERT INTO TGWSVAR (NUSEPFILHA, SEQITTFILHA, NUSEPMAE, SEQITTMAE) VALUES (1, 1, 2, 1);\n"
            + "INSERT INTO TGWTDP (NUTAREFADEP, SEQUENCIADEP, NUTAREFA, SEQUENCIA) VALUES (82, 1, 81, 1), (81, 1, 83, 1);\n");
        Element filha = itens(80).get(0);
        // Item 80/1 has no TGWTDP rows of its own, so both values come from its mother item.
        assertEquals("S", filha.getAttributeValue("POSSUIDEPENDENTE"));
        assertEquals("Sim (Concluídas)", filha.getAttributeValue("DEPENDEDEOUTRA"));
    }
}
