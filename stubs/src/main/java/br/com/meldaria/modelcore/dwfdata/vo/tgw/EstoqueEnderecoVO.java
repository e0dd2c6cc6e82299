// Stand-in for the host ERP platform: typed view of the EstoqueEndereco entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;

public interface EstoqueEnderecoVO extends DynamicVO {
    Object getCODPROD();
    Object getCODVOL();
    Object getENTRADASPEND();
    BigDecimal getESTOQUE();
    BigDecimal getESTOQUEVOLPAD();
    Object getEnderecoArmazenagem();
    Object getSAIDASPEND();
    void setCODEMP(BigDecimal value);
    void setCODEND(BigDecimal value);
    void setCODLOCAL(BigDecimal value);
    void setCODPARC(BigDecimal value);
    void setCODPROD(BigDecimal value);
    void setCODVOL(String value);
    void setCONTROLE(String value);
    void setESTOQUE(BigDecimal value);
    void setESTOQUEVOLPAD(BigDecimal value);
}
