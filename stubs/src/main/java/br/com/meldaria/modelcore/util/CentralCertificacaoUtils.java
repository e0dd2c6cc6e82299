// Stand-in for the host ERP platform: per-user record access rules (table TSICRT) turned into finder clauses.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rule row TSICRT(CODUSU, TABELA, CAMPO, VALOR) lets the user see the records of TABELA (a table or an
 * entity instance name) whose CAMPO is VALOR; rows of one field are OR-ed, fields are AND-ed. A user
 * without rows for a table sees all of it.
 */
public class CentralCertificacaoUtils {
    public static class FiltroCentral {
        private final String where;
        private final Collection parametros;

        FiltroCentral(String where, Collection parametros) {
            this.where = where;
            this.parametros = parametros;
        }

        /** null when no rule applies. */
        public String getWhere() {
            return where;
        }

        public Collection getParametros() {
            return parametros;
        }
    }

    /** Adds the user's rules on table, written on alias, to the finder's clause and values. */
    public static void aplicaRegrasCentral(String table, FinderWrapper finder, BigDecimal codUsu, String alias) throws Exception {
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, List<Object>> rule : regras(codUsu, table).entrySet()) {
            where.append(where.length() > 0 ? " AND " : "").append(inList(alias + "." + rule.getKey(), rule.getValue().size()));
            values.addAll(rule.getValue());
        }
        if (where.length() == 0) {
            return;
        }
        String old = finder.getWhere();
        finder.setWhere(old == null || old.trim().isEmpty() ? where.toString() : "(" + old + ") AND " + where);
        List<Object> all = finder.getValues() == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(finder.getValues()));
        all.addAll(values);
        finder.setFinderArguments(all.toArray());
    }

    /** The user's rule on an entity instance, applied to the foreign key alias.campoFK. */
    public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String instancia, String alias, String campoFK) throws Exception {
        List<Object> values = new ArrayList<>();
        regras(codUsu, instancia).values().forEach(values::addAll);
        return values.isEmpty() ? new FiltroCentral(null, Collections.emptyList())
                : new FiltroCentral(inList(alias + "." + campoFK, values.size()), values);
    }

    private static String inList(String column, int count) {
        return column + " IN (" + String.join(", ", Collections.nCopies(count, "?")) + ")";
    }

    private static Map<String, List<Object>> regras(BigDecimal codUsu, String table) throws Exception {
        Map<String, List<Object>> rules = new LinkedHashMap<>();
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        try {
            jdbc.openSession();
            PreparedStatement ps = jdbc.getPreparedStatement("SELECT CAMPO, VALOR FROM TSICRT WHERE CODUSU = ? AND TABELA = ? ORDER BY CAMPO, VALOR");
            ps.setBigDecimal(1, codUsu);
            ps.setString(2, table);
            try (ps; ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rules.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getBigDecimal(2));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return rules;
    }
}
