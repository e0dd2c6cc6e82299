// Stand-in for the host ERP platform: the companies a user may or may not work with (TSIUEM: CODUSU, CODEMP, PERMITE 'S'/'N').
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class RestricaoPermissaoEmpresa {

    private final Set<BigDecimal> permitidas = new TreeSet<>();
    private final Set<BigDecimal> naoPermitidas = new TreeSet<>();

    public RestricaoPermissaoEmpresa(JdbcWrapper jdbc, Object codUsu) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT CODEMP, PERMITE FROM TSIUEM WHERE CODUSU = :CODUSU");
        sql.setNamedParameter("CODUSU", codUsu);
        try (ResultSet rs = sql.executeQuery()) {
            while (rs.next()) {
                ("N".equals(rs.getString("PERMITE")) ? naoPermitidas : permitidas).add(rs.getBigDecimal("CODEMP"));
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    public Set<BigDecimal> getEmpresasPermitidasSet() {
        return permitidas;
    }

    public Set<BigDecimal> getEmpresasNaoPermitidasSet() {
        return naoPermitidas;
    }

    /** Comma list for an IN clause, e.g. "1,2". */
    public String getEmpresasPermitidasStr() {
        return lista(permitidas);
    }

    public String getEmpresasNaoPermitidasStr() {
        return lista(naoPermitidas);
    }

    /** Fails when the address's company (CODEMP) is outside what the user may use. */
    public void enderecoPermitidoUsuario(DynamicVO enderecoVO) throws Exception {
        BigDecimal codEmp = enderecoVO.asBigDecimal("CODEMP");
        boolean permitido = codEmp == null || (permitidas.isEmpty() ? !naoPermitidas.contains(codEmp) : permitidas.contains(codEmp));
        if (!permitido) {
            throw new Exception("Usuário sem permissão para a empresa " + codEmp + " do endereço " + enderecoVO.asString("ENDERECO") + ".");
        }
    }

    private static String lista(Set<BigDecimal> empresas) {
        return empresas.stream().map(BigDecimal::toPlainString).collect(Collectors.joining(","));
    }
}
