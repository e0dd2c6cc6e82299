/*
 * After a stock query returns, replaces ESTOQUE and ESTOQUEVOLPAD on each result row with their
 * absolute values, so a balance of -8 comes back as 8. A null value stays null through the local
 * abs helper, and an empty result is left untouched.
 */
package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ConsultaEstoqueOcorrenciaCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		if (!result.isEmpty()) {
			Iterator<DynamicVO> ite = result.iterator();

			while (ite.hasNext()) {
				DynamicVO estoqueVO = ite.next();
				estoqueVO.setProperty("ESTOQUE", abs(estoqueVO.asBigDecimal("ESTOQUE")));
				estoqueVO.setProperty("ESTOQUEVOLPAD", abs(estoqueVO.asBigDecimal("ESTOQUEVOLPAD")));
			}
		}
	}

	private BigDecimal abs(BigDecimal valor) {
		if (valor != null) {
			return valor.abs();
		} else {
			return null;
		}
	}

}
