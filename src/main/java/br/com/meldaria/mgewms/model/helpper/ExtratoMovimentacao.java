/*
 * Builds a parameterized movement-history query over task items (ITT) from a SQL template loaded
 * next to the class. The general overload keeps one database dialect's sections of the template
 * and picks columns and a base filter for either a product view or an address view. It then
 * appends optional AND conditions, each with a matching named parameter, and fills the ${campos}
 * and ${filtro} markers. The address overload puts a quantity comparison in two static fields and
 * delegates; both methods are synchronized on the class, so those fields stay consistent for the
 * single nested call that reads them.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ExtratoMovimentacao {
    /**
     * Shared by all callers. Only the first overload sets them, so a direct call to the general
     * overload normally finds them null and skips the quantity filter.
     */
    private static BigDecimal qtdEstoque = null; 
    private static String tipoConsulta = null;

    /**
     * Address-oriented entry point. tipo must be non-null because intValue is called on it, and
     * quantidade may be null to leave out the quantity comparison.
     */
    public static synchronized NativeSql getExtratoMovimentacao(BigDecimal codProd, BigDecimal executante, String controle,
            BigDecimal tarefa, String codVol, Timestamp perIni, Timestamp perFin, BigDecimal endereco, BigDecimal top,
            BigDecimal nuNota, BigDecimal quantidade, BigDecimal tipo, JdbcWrapper jdbc, BigDecimal numNota) throws Exception {
    	// These statics must be set before delegating, because the address branch of the general
    	// overload reads them. They are cleared again once the statement is built.
    	try {
    	qtdEstoque = quantidade;
    	// Example: tipo 1 with quantidade 10 gives "ITT.QTDORIG < :QTDMENOR" bound to 10; 2 gives
    	// ">", and any other value, such as 3, falls back to "=".
    	tipoConsulta = (tipo.intValue() == 1) ? "<" :  (tipo.intValue() == 2) ? ">" : "=";
        // The address goes in as endOrig with endDest and tipoPeriodo null, and top and tarefa
        // move to the end of the argument list.
        return getExtratoMovimentacao(false, codProd, executante, controle, null, codVol, perIni, perFin, endereco, null,
                jdbc, nuNota, numNota, top, tarefa);
    	} finally {
    		qtdEstoque = null;
    		tipoConsulta = null;
    	}
    }

    public static synchronized NativeSql getExtratoMovimentacao(boolean extratoProduto, BigDecimal codProd, BigDecimal executante,
            String controle, String tipoPeriodo, String codVol, Timestamp perIni, Timestamp perFin, BigDecimal endOrig,
            BigDecimal endDest, JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal numNota, BigDecimal top,
            BigDecimal codTarefa) throws Exception {
        NativeSql nativeSql = new NativeSql(jdbc);
        nativeSql.loadSql(ExtratoMovimentacao.class, "queExtratoMovimentacao.sql");

        // Dialeto 0 mantém os trechos ORACLE do SQL; os demais mantêm os trechos SQLSERVER
        if (jdbc.getDialect() == 0) {
            nativeSql.removeSQLComment("ORACLE");
            nativeSql.removeSQLBlock("SQLSERVER");
        } else {
            nativeSql.removeSQLComment("SQLSERVER");
            nativeSql.removeSQLBlock("ORACLE");
        }

        // The loaded template is taken out and the statement's buffer reset, so the finished text
        // is appended once, after every placeholder is filled.
        StringBuffer query = nativeSql.getSqlBuf();
        StringBuffer filtro = new StringBuffer();

        nativeSql.resetSqlBuf();

        // Product view: adds destination quantity and volume columns, and can filter by origin and
        // destination addresses separately.
        if (extratoProduto) {
            StringBuffer campos = new StringBuffer();
            campos.append(" ITT.QTDDEST, ");
            campos.append(" ITT.CODVOLDEST, ");
            // "O" and "D" keep only executions after the latest adjustment count at the origin or
            // destination address, and then perIni and perFin are ignored. Any other value,
            // including null, uses the date range.
            if ("O".equals(tipoPeriodo)) {
                filtro.append(" AND ITT.DHFINALEXEC > (SELECT MAX(IVR.DHCONTAGEM) ");
                filtro.append(" FROM TGWIVR IVR, TGWAJE AJE ");
                filtro.append(" WHERE IVR.CODEND = ITT.CODENDORIGEM ");
                filtro.append(" AND IVR.NUAJUSTE = AJE.NUAJUSTE ");
                filtro.append(" AND IVR.NUAJUSTE IS NOT NULL) ");
            } else if ("D".equals(tipoPeriodo)) {
                filtro.append(" AND ITT.DHFINALEXEC > (SELECT MAX(IVR.DHCONTAGEM) ");
                filtro.append(" FROM TGWIVR IVR, TGWAJE AJE ");
                filtro.append(" WHERE IVR.CODEND = ITT.CODENDDESTINO ");
                filtro.append(" AND IVR.NUAJUSTE = AJE.NUAJUSTE ");
                filtro.append(" AND IVR.NUAJUSTE IS NOT NULL) ");
            } else {
                filtroPeriodo(perIni, perFin, filtro, nativeSql);
            }
            if (endOrig != null) {
                filtro.append(" AND ITT.CODENDORIGEM = :ENDORIG ");
                nativeSql.setNamedParameter("ENDORIG", endOrig);
            }

            if (endDest != null) {
                filtro.append(" AND ITT.CODENDDESTINO = :ENDDEST ");
                nativeSql.setNamedParameter("ENDDEST", endDest);
            }

            StringUtils.replaceString("${campos}", campos.toString(), query, true);
        } else {
            StringBuffer campos = new StringBuffer();
            campos.append(" PRO.CODPROD AS CODPROD, ");
            campos.append(" PRO.DESCRPROD AS DESCRPROD, ");
            StringUtils.replaceString("${campos}", campos.toString(), query, true);

            // One parameter matches either side of the movement, so an item moving from or to the
            // address is included.
            filtro.append(" AND (ITT.CODENDORIGEM = :ENDERECO OR " + "ITT.CODENDDESTINO = :ENDERECO) ");
            nativeSql.setNamedParameter("ENDERECO", endOrig);
            
            if(qtdEstoque != null){
                filtro.append(" AND ITT.QTDORIG " + tipoConsulta  + " :QTDMENOR ");
                nativeSql.setNamedParameter("QTDMENOR", qtdEstoque);
            }
            
            filtroPeriodo(perIni, perFin, filtro, nativeSql);
        }

        // The remaining conditions apply to both views, each only when its argument is non-null,
        // and all are joined with AND.
        if (codTarefa != null) {
            filtro.append(" AND TTR.CODTAREFA = :CODTAREFA ");
            nativeSql.setNamedParameter("CODTAREFA", codTarefa);
        }

        if (top != null) {
            filtro.append(" AND TOR.CODTIPOPER = :TOP ");
            nativeSql.setNamedParameter("TOP", top);
        }
        if (nuNota != null) {
            filtro.append(" AND (COR.NUNOTA = :NUNOTA OR " + "CDT.NUNOTA = :NUNOTA) ");
            nativeSql.setNamedParameter("NUNOTA", nuNota);
        }
        if (numNota != null) {
            filtro.append(" AND (COR.NUMNOTA = :NUMNOTA OR " + "CDT.NUMNOTA = :NUMNOTA) ");
            nativeSql.setNamedParameter("NUMNOTA", numNota);
        }
        if (codProd != null) {
            filtro.append(" AND ITT.CODPROD = :CODPROD ");
            nativeSql.setNamedParameter("CODPROD", codProd);
        }
        if (controle != null) {
            filtro.append(" AND ignorecase(ITT.CONTROLE) LIKE ignorecase(:CONTROLE) ");
            // Example: controle "ab" becomes "%ab%", matching any control containing it regardless
            // of case.
            nativeSql.setNamedParameter("CONTROLE", "%" + controle + "%");
        }

        if (codVol != null) {
            filtro.append(" AND ITT.CODVOLORIG = :CODVOL ");
            nativeSql.setNamedParameter("CODVOL", codVol);
        }

        if (executante != null) {
            filtro.append(" AND ITT.CODUSUEXEC = :CODEXEC ");
            nativeSql.setNamedParameter("CODEXEC", executante);
        }

        // Blanks any ${campos} marker still present before the collected filter goes into
        // ${filtro}.
        StringUtils.replaceString("${campos}", "", query, true);
        StringUtils.replaceString("${filtro}", filtro.toString(), query, true);
        nativeSql.appendSql(query.toString());

        return nativeSql;
    }

    /**
     * Both bounds are inclusive and compared on the date part only. Each one is added only when
     * non-null, so null, null adds no date condition.
     */
    private static void filtroPeriodo(Timestamp perIni, Timestamp perFin, StringBuffer filtro, NativeSql nativeSql) {
        if (perIni != null) {
            filtro.append(" AND onlyDate(ITT.DHFINALEXEC) >= onlyDate(:PERINI) ");
            nativeSql.setNamedParameter("PERINI", perIni);
        }

        if (perFin != null) {
            filtro.append(" AND onlyDate(ITT.DHFINALEXEC) <= onlyDate(:PERFIN) ");
            nativeSql.setNamedParameter("PERFIN", perFin);
        }
    }
}
