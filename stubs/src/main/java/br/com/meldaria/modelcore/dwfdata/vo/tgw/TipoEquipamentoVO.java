// Stand-in for the host ERP platform: typed view of the TipoEquipamento entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;

public interface TipoEquipamentoVO extends DynamicVO {
}
