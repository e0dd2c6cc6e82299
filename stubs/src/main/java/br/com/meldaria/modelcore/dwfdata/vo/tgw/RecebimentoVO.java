// Stand-in for the host ERP platform: typed view of the Recebimento entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;

public interface RecebimentoVO extends DynamicVO {
    Object getCabecalhoNota();
}
