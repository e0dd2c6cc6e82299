// Stand-in for the host ERP platform: typed view of the ConferenciaCega entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.Timestamp;

public interface ConferenciaCegaVO extends DynamicVO {
    BigDecimal getNUCONFERENCIA();
    void setCODUSU(BigDecimal value);
    void setDHINICIOCONF(Timestamp value);
    void setSITUACAO(String value);
    void setTIPCONF(String value);
}
