// Stand-in for the host ERP platform: typed view of the Campo entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVO;

public interface CampoVO extends DynamicVO {
    Object getNumero();
}
