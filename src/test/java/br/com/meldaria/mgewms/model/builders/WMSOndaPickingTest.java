/*
 * Tests the picking builders. One test runs WMSOndaPicking.main with standard output captured and
 * checks the printed report. The other builds a WMSPicking in memory with one picking address and
 * two reserves and checks how processarCompletaPicking fills the picking.
 */
package br.com.meldaria.mgewms.model.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class WMSOndaPickingTest {

    @Test
    void mainLeavesAPickingAboveItsMaximumAsItIs() throws Exception {
        // System.out is restored in finally, so a failing main cannot leave later tests printing
        // into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            WMSOndaPicking.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("** Reabastecimentos:"), text);
        // The report must list replenishments and contain no picking line.
        assertTrue(!text.contains("Picking:"), text);
    }

    @Test
    void completaPickingFillsUpToTheMaximumFromBothReserves() {
        WMSPicking wmsPicking = new WMSPicking();
        wmsPicking.addUnidade(new WMSPicking.Unidade(1.0, "PC", true));
        WMSPicking.EstoqueEndereco picking = new WMSPicking.EstoqueEndereco(1L, BigDecimal.ONE, " ");
        picking.setUnidade(wmsPicking.getUnidade("PC"));
        picking.setEstoqueAtual(2.0);
        picking.setEstMax(10.0);
        wmsPicking.addPicking(picking);
        // Reserves 2 and 3 hold 5 each, 10 in all, which is more than the picking needs.
        for (long codEnd = 2; codEnd <= 3; codEnd++) {
            WMSPicking.EstoqueEndereco pulmao = new WMSPicking.EstoqueEndereco(codEnd, BigDecimal.ONE, " ");
            pulmao.setUnidade(wmsPicking.getUnidade("PC"));
            pulmao.setEstoqueAtual(5.0);
            wmsPicking.addPulmao(pulmao);
        }
        wmsPicking.processarCompletaPicking();

        double reabastecido = 0;
        for (WMSPicking.ItemReabastecimento ir : picking.getReabastecimentos()) {
            reabastecido += ir.getQtdReab().getQtd();
        }
        assertEquals(2, picking.getReabastecimentos().size());
        // The picking holds 2 with a maximum of 10, so 10 - 2 = 8 is taken. Neither reserve holds
        // 8 alone, so both are used, giving two items.
        assertEquals(8.0, reabastecido);
        assertEquals(8.0, picking.getEntradasPendentes());
    }
}
