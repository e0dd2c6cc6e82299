/*
 * Serves validation grids for addresses, products, users, equipment and companies. Each public
 * load method opens a Jape session and a JDBC connection, then hands a query map and a field map
 * to buildFieldsValuesGrid. That method joins the SQL resources chosen by the request's TIPOS
 * codes with UNION ALL, turns on the filters the request supplies through processSqlParameters,
 * runs the query and turns each row into a JSON object of strings. Codes in the ERRO column become
 * messages through getDescriptionErro; other columns are formatted by getValueAsString according
 * to their type code.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgewms.model.util.ValidaEnderecoProdutoUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ValidaEnderecoProdutoSPBean implements SessionBean {
    /**
     * Set by the container through setSessionContext.
     */
    private SessionContext context;

    /**
     * Answers the address grid. The request body's TIPOS codes pick address queries from
     * ValidaEnderecoProdutoUtil.findQueryEndereco, and fieldsEndereco names the columns copied
     * into each row. Any exception, SQL errors included, is rethrown through
     * MGEModelException.throwMe.
     */
    public void loadFieldsEndereco(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        try {
            // The Jape session is opened before the facade's JDBC wrapper is used. The finally
            // block closes them in reverse order, JDBC session first and Jape session second, on
            // both success and failure.
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            ctx.setJsonResponse(
                    buildFieldsValuesGrid(jdbc, ctx, ValidaEnderecoProdutoUtil.findQueryEndereco,
                            ValidaEnderecoProdutoUtil.fieldsEndereco));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same flow as loadFieldsEndereco, using the product query and field maps.
     */
    public void loadFieldsProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            ctx.setJsonResponse(
                    buildFieldsValuesGrid(jdbc, ctx, ValidaEnderecoProdutoUtil.findQueryProduto,
                            ValidaEnderecoProdutoUtil.fieldsProduto));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same flow as loadFieldsEndereco, using the user query and field maps.
     */
    public void loadFieldsUser(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            ctx.setJsonResponse(
                    buildFieldsValuesGrid(jdbc, ctx, ValidaEnderecoProdutoUtil.findQueryUser,
                            ValidaEnderecoProdutoUtil.fieldsUser));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same flow as loadFieldsEndereco, using the equipment query and field maps.
     */
    public void loadFieldsEquip(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            ctx.setJsonResponse(
                    buildFieldsValuesGrid(jdbc, ctx, ValidaEnderecoProdutoUtil.findQueryEquip,
                            ValidaEnderecoProdutoUtil.fieldsEquip));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same flow as loadFieldsEndereco, using the company query and field maps.
     */
    public void loadFieldsEmpresa(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade entityFacade = null;
        try {
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            ctx.setJsonResponse(
                    buildFieldsValuesGrid(jdbc, ctx, ValidaEnderecoProdutoUtil.findQueryEmpresa,
                            ValidaEnderecoProdutoUtil.fieldsEmpresa));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the grid response. findQuery maps each TIPOS code to the name of an SQL resource
     * loaded relative to this class, and fields maps each column to read to a type code used by
     * getValueAsString. Example: TIPOS [1, 2] loads the resource for 1 as the base statement, then
     * appends " UNION ALL " and the resource for 2. The unioned queries must therefore return
     * compatible columns.
     */
    private JsonObject buildFieldsValuesGrid(JdbcWrapper jdbc,
            ServiceContext ctx,
            Map<BigDecimal, String> findQuery,
            Map<String, Integer> fields) throws Exception {
        NativeSql sql = null;
        try {
            //montando o select da query
            JsonObject params = ctx.getJsonRequestBody();

            JsonArray listTipos = params.getAsJsonArray("TIPOS");
            for (int i = 0; i < listTipos.size(); i++) {
                // Codes are read as BigDecimal and looked up by equals, which also compares scale,
                // so 1 and 1.0 are different keys.
                BigDecimal keyValue = listTipos.get(i).getAsBigDecimal();
                String descQuery = findQuery.get(keyValue);
                // Only the first code creates the NativeSql bound to the JDBC wrapper. Later codes
                // append raw resource text to it, which relies on sql being set by the first
                // iteration.
                if (i > 0) {
                    sql.appendSql(" UNION ALL ");
                    StringBuffer sqlAdd = NativeSql.getStringBufferSQLFromResource(this.getClass(), descQuery);
                    sql.appendSql(sqlAdd.toString());
                } else {
                    sql = new NativeSql(jdbc, this.getClass(), descQuery);
                }
            }

            // An empty TIPOS array leaves sql null, so no query runs and the response holds an
            // empty result array.
            if (sql == null) {
                JsonObject emptyResponse = new JsonObject();
                emptyResponse.add("result", new JsonArray());
                return emptyResponse;
            }

            //ajustando as variaveis do select de acordo com os filtros
            processSqlParameters(sql, params);

            //executando o sql
            ResultSet rset = sql.executeQuery();

            //carregando o resultset para o JsonObject
            JsonObject response = new JsonObject();
            // Every row is added to this array, which becomes the response's only property,
            // "result".
            JsonArray registrosJson = new JsonArray();
            while (rset.next()) {
                JsonObject registroJson = new JsonObject();

                // Each row becomes one JSON object with one string property per entry in fields.
                for (String campo : fields.keySet()) {
                    Integer tipo = fields.get(campo);

                    Object valor = null;
                    String valueAsString = null;
                    
                    // ERRO holds a numeric code read with getInt, and that code is replaced by its
                    // message. The type code given for ERRO in fields is not used.
                    if(campo.equals("ERRO")) {
                        valueAsString = getDescriptionErro(rset.getInt(campo));
                    } else {
                        // Other columns go through getValueAsString, so an SQL NULL becomes an
                        // empty string rather than a JSON null.
                        valor = rset.getObject(campo);
                        valueAsString = getValueAsString(campo, tipo, valor);
                    }

                    registroJson.addProperty(campo, valueAsString);
                }

                registrosJson.add(registroJson);
            }
            response.add("result", registrosJson);

            // The result set is closed here after the last row, while releaseResources in the
            // finally block runs on every exit path.
            rset.close();
            return response;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }
    
    /**
     * Translates a validation code from the ERRO column into a user-facing message. The codes
     * handled are 100–113, 200–202, 300–302, 400–402 and 500. Some pairs share the same text, such
     * as 100 and 101, or 106 and 107. Any other code, 0 included, returns null, which Gson's
     * addProperty stores as a JSON null.
     */
    private String getDescriptionErro(int codErro) throws Exception {
        String descriptionErro = null;
        switch(codErro) {
            case 100: 
                descriptionErro = "Produto não possui Código de Barras";
                break;
            case 101: 
                descriptionErro = "Produto não possui Código de Barras";
                break;
            case 102: 
                descriptionErro = "Produto sem Picking configurado";
                break;
            case 103: 
                descriptionErro = "Produtos configurados em endereços que não são Picking";
                break;
            case 104: 
                descriptionErro = "Produtos com Código de Barras em duplicidade";
                break;
            case 105: 
                descriptionErro = "Produtos com est. máximo na un.padrão menor que 1 unidade do volume alternativo config. no endereço";
                break;
            case 106: 
                descriptionErro = "Produto não possui Norma de Paletização";
                break;   
            case 107: 
                descriptionErro = "Produto não possui Norma de Paletização";
                break;   
            case 108: 
                descriptionErro = "Pedidos/Notas com Produtos controlados pelo WMS e a TOP não controla WMS";
                break;   
            case 109: 
                descriptionErro = "Produto sem Unidade para Resumo de Entrega";
                break;   
            case 110: 
                descriptionErro = "LASTRO X CAMADAS na Unidade alternativa não corresponde a unidade padrão";
                break;   
            case 111: 
                descriptionErro = "LASTRO X CAMADAS na Unidade alternativa igual a unidade padrão";
                break;   
            case 112: 
                descriptionErro = "Produtos com un. do picking menor que un. padrão do prod. e sem conf. de decimais para quantidade";
                break;   
            case 113: 
                descriptionErro = "Produto com unidade configurada no picking maior que a unidade padrão";
                break;   
            case 200: 
                descriptionErro = "Unidade configurada indevidamente no endereço. Não é unidade alternativa do Produto";
                break;   
            case 201: 
                descriptionErro = "Endereço não está configurado em nehuma Área de Separação";
                break;   
            case 202: 
                descriptionErro = "Endereço não possui Produtos configurados";
                break;   
            case 300: 
                descriptionErro = "Usuário sem unidade cadastrada";
                break;   
            case 301: 
                descriptionErro = "Usuário sem tarefas cadastradas";
                break;   
            case 302: 
                descriptionErro = "Produto com unidade cadastrada sem permissão de usuário";
                break;   
            case 400: 
                descriptionErro = "Equipamento sem tarefa permitida";
                break;   
            case 401: 
                descriptionErro = "Equipamento sem unidade permitida";
                break;   
            case 402: 
                descriptionErro = "Produto com unidade cadastradas sem permissão de equipamento";
                break;
            case 500: 
                descriptionErro = "Endereço de retorno não configurado";
                break;
        }
        return descriptionErro;
    }

    /**
     * Applies each optional filter present in the request. For every key found, removeSQLComment
     * is called with that filter's marker and the matching named parameter is bound. Keys absent
     * from the body leave their marker untouched and their parameter unbound.
     */
    private void processSqlParameters(NativeSql sql, JsonObject params) throws Exception {
        //ajustando as variaveis com os valores de acordo com os parametros da requisição
        if (JsonUtils.getBigDecimal(params, "EMPRESA") != null) {
            sql.removeSQLComment("FILTRO_EMPRESA");
            sql.setNamedParameter("CODEMP", JsonUtils.getString(params, "EMPRESA"));

        }
        if (JsonUtils.getBigDecimal(params, "CODPROD") != null) {
            sql.removeSQLComment("FILTRO_PRODUTO");
            sql.setNamedParameter("CODPROD", JsonUtils.getString(params, "CODPROD"));
        }

        if (JsonUtils.getBigDecimal(params, "GRUPO") != null) {
            sql.removeSQLComment("FILTRO_GRUPO");
            sql.setNamedParameter("CODGRUPOPROD", JsonUtils.getString(params, "GRUPO"));
        }
        
        // MARCA is text, so it is tested with getString rather than getBigDecimal.
        if (JsonUtils.getString(params, "MARCA") != null) {
            sql.removeSQLComment("FILTRO_MARCA");
            sql.setNamedParameter("MARCA", JsonUtils.getString(params, "MARCA"));
        }
        
        // ENDINICIAL and ENDFINAL use separate markers, so either end of the address range can be
        // given without the other.
        if (JsonUtils.getBigDecimal(params, "ENDINICIAL") != null) {
            sql.removeSQLComment("FILTRO_ENDERECO");
            sql.setNamedParameter("ENDINICIAL", JsonUtils.getString(params, "ENDINICIAL"));
        }
        
        if (JsonUtils.getBigDecimal(params, "ENDFINAL") != null) {
            sql.removeSQLComment("FILTRO_FINAL_ENDERECO");
            sql.setNamedParameter("ENDFINAL", JsonUtils.getString(params, "ENDFINAL"));
        }
        
        if (JsonUtils.getBigDecimal(params, "USUARIO") != null) {
            sql.removeSQLComment("FILTRO_USUARIO");
            sql.setNamedParameter("CODUSU", JsonUtils.getString(params, "USUARIO"));
        }
        
        if (JsonUtils.getBigDecimal(params, "GRUPOUSUARIO") != null) {
            sql.removeSQLComment("FILTRO_USER_GRUPO");
            sql.setNamedParameter("CODGRUPO", JsonUtils.getString(params, "GRUPOUSUARIO"));
        }
        
        if (JsonUtils.getBigDecimal(params, "EQUIPAMENTO") != null) {
            sql.removeSQLComment("FILTRO_EQUIPAMENTO");
            sql.setNamedParameter("CODEQUIP", JsonUtils.getString(params, "EQUIPAMENTO"));
        }
        
        if (JsonUtils.getBigDecimal(params, "TIPOEQUIPAMENTO") != null) {
            sql.removeSQLComment("FILTRO_TIPO_EQUIPAMENTO");
            sql.setNamedParameter("CODTIPEQUIP", JsonUtils.getString(params, "TIPOEQUIPAMENTO"));
        }
    }

    /**
     * Formats one column value by type code. Code 0 parses the value's string form as a JDBC
     * timestamp and prints it as dd/MM/yyyy HH:mm:ss. Code 1 returns the string form unchanged,
     * and code 2 passes it through BigDecimal, so "007" becomes "7". A null value returns an empty
     * string before the type is checked, and any other code throws an exception naming the field.
     */
    private String getValueAsString(String campo, Integer tipo, Object valor) throws Exception {
        SimpleDateFormat ddmmyyyy_hhmmss = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        if (valor == null) {
            return "";
        }

        String valorAsString = String.valueOf(valor);

        switch (tipo) {
        case 0:
            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form, so a type-0 column
            // whose value prints any other way raises IllegalArgumentException.
            Timestamp valueAsObj = Timestamp.valueOf(valorAsString);
            return ddmmyyyy_hhmmss.format(valueAsObj);

        case 1:
            return valorAsString;

        case 2:
            return new BigDecimal(valorAsString).toString();
        default:
            throw new Exception("Tipo '" + tipo + "' não suportado para o campo " + campo);
        }
    }

    /**
     * The lifecycle callbacks do nothing here.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
