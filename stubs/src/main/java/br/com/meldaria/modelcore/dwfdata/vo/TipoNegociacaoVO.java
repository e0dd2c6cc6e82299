// Stand-in for the host ERP platform: typed view of the TipoNegociacao entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

public interface TipoNegociacaoVO extends DynamicVO {
    Object getPODECONSUMIDOR();
    String getSUBTIPOVENDA();
}
