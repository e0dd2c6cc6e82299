// Stand-in for the host ERP platform: typed view of the Usuario entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

public interface UsuarioVO extends DynamicVO {
    Object getCODUSU();
}
