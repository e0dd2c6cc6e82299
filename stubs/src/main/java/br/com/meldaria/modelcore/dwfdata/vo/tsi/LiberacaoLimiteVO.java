// Stand-in for the host ERP platform: typed view of the LiberacaoLimite entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.Timestamp;

public interface LiberacaoLimiteVO extends DynamicVO {
    Timestamp getDHLIB();
    BigDecimal getPERCANTERIOR();
    Object getREPROVADO();
    BigDecimal getVLRANTERIOR();
    BigDecimal getVLRATUAL();
    BigDecimal getVLRLIBERADO();
    BigDecimal getVLRTOTAL();
    void setCODUSUSOLICIT(BigDecimal value);
    void setDHSOLICIT(Timestamp value);
    void setEVENTO(BigDecimal value);
    void setNUCHAVE(BigDecimal value);
    void setOBSERVACAO(String value);
    void setPERCANTERIOR(BigDecimal value);
    void setPERCLIMITE(BigDecimal value);
    void setSEQUENCIA(BigDecimal value);
    void setTABELA(String value);
    void setVLRANTERIOR(BigDecimal value);
    void setVLRATUAL(BigDecimal value);
    void setVLRLIMITE(BigDecimal value);
    void setVLRTOTAL(BigDecimal value);
}
