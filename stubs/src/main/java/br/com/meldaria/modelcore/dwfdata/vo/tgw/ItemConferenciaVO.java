// Stand-in for the host ERP platform: typed view of the ItemConferencia entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.Timestamp;

public interface ItemConferenciaVO extends DynamicVO {
    Object getCODPROD();
    BigDecimal getQTDAVARIA();
    BigDecimal getQTDECONF();
    void setCODBARRA(String value);
    void setCODPROD(BigDecimal value);
    void setCODUSU(BigDecimal value);
    void setCODVOLUME(BigDecimal value);
    void setCONTROLE(String value);
    void setDHALTER(Timestamp value);
    void setNUCONFERENCIA(BigDecimal value);
    void setQTDAVARIA(BigDecimal value);
    void setQTDECONF(BigDecimal value);
    void setRECONTAGEM(String value);
}
