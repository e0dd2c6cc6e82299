package br.com.meldaria.mgewms.model.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;

public class ItemNotaExpedicaoCrudListener extends CRUDServiceListenerAdapter {
 
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// Runs on every record load, so QTDNEG always reaches the caller in the item's own unit.
		calculaQuantidadeUnVenda(vo);
	}

	/**
	 * Converte a quantidade negociada do item da unidade padrão do produto
	 * para a unidade informada no item.
	 */
	private void calculaQuantidadeUnVenda(DynamicVO itemNota) throws Exception {
		// The item must have a Produto reference. The conversion runs only when the item's CODVOL
		// differs from the product's.
		ProdutoVO produtoVO = (ProdutoVO) itemNota.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
		//Verificando se a unidade do item difere da unidade padrão do produto
		if(!produtoVO.getCODVOL().equals(itemNota.asString("CODVOL"))) {
			//Chamando o método padrão do WmsHelper que converte a quantidade informada do determinado produto para a unidade demandada
			BigDecimal qtdUnVenda = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemNota.asBigDecimal("QTDNEG"), produtoVO.getCODVOL(), itemNota.asString("CODVOL"));
			// Overwrites QTDNEG on the loaded record, so the standard-unit value is no longer
			// there.
			itemNota.setProperty("QTDNEG", qtdUnVenda);
		}
	}
}
