/*
 * Fills in the two suggestion fields of a preventive replenishment record just before it is
 * loaded, so they are derived from the record's other values and are not read as stored. The
 * suggestion is the smaller of the buffer-area stock and the replenishment need, converted between
 * the picking unit and the standard unit when these differ, and never below zero.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;

public class RessuprimentoPreventivoCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        calculaSugestao(vo);
    }

    private void calculaSugestao(DynamicVO vo) throws Exception {
        BigDecimal sugestaoUnEst = BigDecimal.ZERO;

        // The property picks which stock column feeds the calculation: ESTOQUEOUTROSATUAL when
        // true, ESTOQUEOUTROSUNPAD by default.
        boolean pegaEstAtual = JapeSession.getPropertyAsBoolean("br.com.meldaria.ressuprimento.pega.estoque.atual", false);

        BigDecimal estoqueDisponivelPulmao = pegaEstAtual ? vo.asBigDecimalOrZero("ESTOQUEOUTROSATUAL") : vo.asBigDecimalOrZero("ESTOQUEOUTROSUNPAD");
        // Takes the smaller of stock and need: with stock 10 and need 4 the suggestion is 4; with
        // stock 3 and need 4 it is 3.
        if (estoqueDisponivelPulmao.doubleValue() >= vo.asBigDecimalOrZero("ESTRESSUPUNPK").doubleValue()) {
            sugestaoUnEst = vo.asBigDecimalOrZero("ESTRESSUPUNPK");
        } else {
            sugestaoUnEst = estoqueDisponivelPulmao;
        }

        // The conversion is done only when the picking unit code differs from the standard one,
        // passing CODVOLPAD first and CODVOLPK second.
        if (!vo.asString("CODVOLPK").equals(vo.asString("CODVOLPAD"))) {
            ProdutoVO produtoVO = (ProdutoVO) vo.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
            sugestaoUnEst = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, sugestaoUnEst, vo.asString("CODVOLPAD"), vo.asString("CODVOLPK"));
        }

        // A negative result, for example from negative stock, is stored as zero.
        if (sugestaoUnEst.doubleValue() < 0) {
            vo.setProperty("SUGESTAOUNPK", BigDecimal.ZERO);
        } else {
            vo.setProperty("SUGESTAOUNPK", sugestaoUnEst);
        }

        BigDecimal sugestaoUnPadrao = BigDecimal.ZERO;

        if (vo.asBigDecimalOrZero("SUGESTAOUNPK").doubleValue() != 0) {
            sugestaoUnPadrao = vo.asBigDecimalOrZero("SUGESTAOUNPK");

            // Converts the stored picking-unit suggestion back with the unit codes swapped; a zero
            // suggestion skips the conversion and stores zero.
            if (!vo.asString("CODVOLPK").equals(vo.asString("CODVOLPAD"))) {
                ProdutoVO produtoVO = (ProdutoVO) vo.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
                sugestaoUnPadrao = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, sugestaoUnPadrao, vo.asString("CODVOLPK"), vo.asString("CODVOLPAD"));
            }
            vo.setProperty("SUGESTAOUNPAD", sugestaoUnPadrao);
        } else {
            vo.setProperty("SUGESTAOUNPAD", BigDecimal.ZERO);
        }
    }
}
