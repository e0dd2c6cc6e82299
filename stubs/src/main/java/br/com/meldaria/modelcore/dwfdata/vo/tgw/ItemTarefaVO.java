// Stand-in for the host ERP platform: typed view of the ItemTarefa entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;

public interface ItemTarefaVO extends DynamicVO {
    boolean containsProperty(String name);
    BigDecimal getCODEMP();
    BigDecimal getCODENDDESTINO();
    BigDecimal getCODENDORIGEM();
    Object getCODLOCAL();
    BigDecimal getCODPROD();
    Object getCODUSUEXEC();
    String getCODVOLDEST();
    String getCODVOLORIG();
    String getCONTROLE();
    BigDecimal getNUTAREFA();
    BigDecimal getQTDDEST();
    BigDecimal getQTDORIG();
    Object getSEQUENCIA();
    Object getSITUACAO();
    Iterator<?> iterator();
    void setCODEMP(BigDecimal value);
    void setCODENDDESTINO(BigDecimal value);
    void setCODENDORIGEM(Object value);
    void setCODLOCAL(BigDecimal value);
    void setCODPROD(BigDecimal value);
    void setCODUSUEXEC(BigDecimal value);
    void setCODVOLDEST(String value);
    void setCODVOLORIG(String value);
    void setCONTROLE(String value);
    void setDHFINALEXEC(Timestamp value);
    void setDHINICIALEXEC(Timestamp value);
    void setIDPALETE(BigDecimal value);
    void setNUTAREFA(BigDecimal value);
    void setQTDDEST(BigDecimal value);
    void setQTDORIG(BigDecimal value);
    void setSEQUENCIA(BigDecimal value);
    void setSITUACAO(String value);
    void setTIPTAREFA(String value);
}
