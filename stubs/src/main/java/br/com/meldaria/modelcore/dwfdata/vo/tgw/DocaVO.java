// Stand-in for the host ERP platform: typed view of the Doca entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;

public interface DocaVO extends DynamicVO {
    Object getCODDOCA();
    Object getCODEND();
    Object getDESCRICAO();
    void setSITUACAO(String value);
}
