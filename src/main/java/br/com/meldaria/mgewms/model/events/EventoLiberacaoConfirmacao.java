/*
 * Checks whether a note needs a confirmation release, event 18 on TGFCAB, and whether Evento's
 * request row grants it.
 */
package br.com.meldaria.mgewms.model.events;

import br.com.meldaria.mgewms.model.exceptions.EventoLimiteException;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class EventoLiberacaoConfirmacao extends Evento {

    private boolean exigeLiberacao;

    private static final int EVENTO = 18;
    
    private Boolean calcularDescontoIndenizacao = null;
    
    public EventoLiberacaoConfirmacao(BigDecimal chave, boolean exigeLiberacao) throws Exception {
        super(chave, "TGFCAB", new BigDecimal(EVENTO));

        this.exigeLiberacao = exigeLiberacao;
        calcularDescontoIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");
    }

    public void validarLiberacaoConfirmacao() throws EventoLimiteException, Exception {
    	
        boolean liberado = true;

		// Limit 1 with total 1 passes only when more than 1 has been released. With 1 or less,
		// nothing is requested and the result is false, which is also the result when no row
		// exists. Without exigeLiberacao, the check runs only if the parameter is on and a request
		// already exists.
		if (exigeLiberacao)
			liberado = validarLiberacao(new ParamLimite(0, 1, 1, null));
		else {
			if ( calcularDescontoIndenizacao && temSolicitacao() )
				liberado = validarLiberacao(new ParamLimite(0, 1, 1, null));
		}			

        if (!liberado)
            throw new EventoLimiteException("Nota exige liberação.");
    }

    public boolean getExigeLiberacao() {
        return exigeLiberacao;
    }

    public void setExigeLiberacao(boolean exigeLiberalcao) {
        this.exigeLiberacao = exigeLiberalcao;
    }

}
