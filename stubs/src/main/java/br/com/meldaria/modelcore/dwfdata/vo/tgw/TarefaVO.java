// Stand-in for the host ERP platform: typed view of the Tarefa entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.Timestamp;

public interface TarefaVO extends DynamicVO {
    void setCODTAREFA(BigDecimal value);
    void setCODUSU(BigDecimal value);
    void setDTALTER(Timestamp value);
    void setDTTAREFA(Timestamp value);
    void setSITUACAO(String value);
}
