/*
 * Stock-validation event, code 10, keyed by a TGFCAB key and an item sequence. validar passes only
 * when the inherited validarLiberacao accepts the given limits and otherwise throws
 * EstoqueException.
 */
package br.com.meldaria.mgewms.model.events;

import br.com.meldaria.mgewms.model.exceptions.EstoqueException;

import java.math.BigDecimal;

public class EventoValidacaoEstoque extends Evento {
    private static final int EVENTO = 10;

    public EventoValidacaoEstoque(BigDecimal chave, BigDecimal sequencia) {
        super(chave,"TGFCAB",new BigDecimal(EVENTO),sequencia);
    }

    public void validar(ParamLimite params) throws EstoqueException, Exception {


        boolean liberado = false;


        liberado = validarLiberacao(params);

        if (!liberado) {
            throw new EstoqueException("Estoque insuficiente. Este item não será efetivado.");
        }
    }
}
