/*
 * Holds static lookup tables, filled once by the static initializer when the class loads. Five
 * maps take a numeric validation code and give the name of a SQL resource for products, addresses,
 * users, equipment or companies. Five more maps take a result column name and give a numeric type
 * code. A caller would look up a code in a query map and the column types in the matching fields
 * map. All the maps are public and mutable, and nothing here copies or guards them.
 */
package br.com.meldaria.mgewms.model.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ValidaEnderecoProdutoUtil {

	/**
	 * Keys are BigDecimal, whose equals also compares scale. A lookup with new BigDecimal("1.0")
	 * therefore misses the key BigDecimal.ONE, and any code that is not registered gets null back
	 * from get.
	 */
	public static Map<BigDecimal, String> findQueryProduto = new HashMap<>();
	public static Map<BigDecimal, String> findQueryEndereco = new HashMap<>();
	public static Map<BigDecimal, String> findQueryUser = new HashMap<>();
	public static Map<BigDecimal, String> findQueryEquip = new HashMap<>();
	public static Map<BigDecimal, String> findQueryEmpresa = new HashMap<>();
	/**
	 * Maps a column name to a type code. A column shared by several maps keeps the same code in
	 * each: CODPROD is 2 in both the address map and the product map.
	 */
	public static Map<String, Integer> fieldsEndereco = new HashMap<>();
	public static Map<String, Integer> fieldsProduto = new HashMap<>();
	public static Map<String, Integer> fieldsUser = new HashMap<>();
	public static Map<String, Integer> fieldsEquip = new HashMap<>();
	public static Map<String, Integer> fieldsEmpresa = new HashMap<>();

	static {
		// Product checks run from 1 to 14 without gaps, so asking for 15 returns null.
		findQueryProduto.put(BigDecimal.ONE, "ValidaProduto_queProdSemCodBar.sql");
		findQueryProduto.put(BigDecimal.valueOf(2), "ValidaProduto_queProdSemCodBarAlter.sql");
		findQueryProduto.put(BigDecimal.valueOf(3), "ValidaProduto_queProdSemPickConf.sql");
		findQueryProduto.put(BigDecimal.valueOf(4), "ValidaProduto_queProdConfigEndNaoPick.sql");
		findQueryProduto.put(BigDecimal.valueOf(5), "ValidaProduto_queProCodBarDuplicidade.sql");
		findQueryProduto.put(BigDecimal.valueOf(6), "ValidaProduto_queProdEstMaxUnPadMenorVolAlt.sql");
		findQueryProduto.put(BigDecimal.valueOf(7), "ValidaProduto_ProdSemNormaPalet.sql");
		findQueryProduto.put(BigDecimal.valueOf(8), "ValidaProduto_ProdSemNormaPaletUnAlt.sql");
		findQueryProduto.put(BigDecimal.valueOf(9), "ValidaProduto_quePedidosSemTopWMS.sql");
		findQueryProduto.put(BigDecimal.valueOf(10), "ValidaProduto_queProdSemUnResEntrega.sql");
		findQueryProduto.put(BigDecimal.valueOf(11), "ValidaProduto_queProdNormaDif.sql");
		findQueryProduto.put(BigDecimal.valueOf(12), "ValidaProduto_queProdNormaIgual.sql");
		findQueryProduto.put(BigDecimal.valueOf(13), "ValidaProduto_queProdSemDecimais.sql");
		findQueryProduto.put(BigDecimal.valueOf(14),
				"ValidaProduto_prodComUnidConfPickingMaiorUnidPadrao.sql");

		// Address checks cover codes 1 to 3 only.
		findQueryEndereco.put(BigDecimal.ONE, "ValidaEndereco_queUnConfEndereco.sql");
		findQueryEndereco.put(BigDecimal.valueOf(2), "ValidaEndereco_queEndPickSemAreaSep.sql");
		findQueryEndereco.put(BigDecimal.valueOf(3), "ValidaEndereco_queEndSemProdConf.sql");

		// User checks cover codes 1 to 3.
		findQueryUser.put(BigDecimal.ONE, "ValidaUsuario_userSemUnidCad.sql");
		findQueryUser.put(BigDecimal.valueOf(2), "ValidaUsuario_userSemTarefaCad.sql");
		findQueryUser.put(BigDecimal.valueOf(3), "ValidaUsuario_prodComUnidCadSemPermissaoUser.sql");

		// Equipment checks also run from 1 to 3.
		findQueryEquip.put(BigDecimal.ONE, "ValidaEquipamento_equipSemTarefaPermitida.sql");
		findQueryEquip.put(BigDecimal.valueOf(2), "ValidaEquipamento_equipSemUnidadePermitida.sql");
		findQueryEquip.put(BigDecimal.valueOf(3),
				"ValidaEquipamento_prodComUnidCadSemPermissaoEquip.sql");

		// Only BigDecimal.ONE resolves for companies.
		findQueryEmpresa.put(BigDecimal.ONE, "ValidaEmpresa_enderecoReturnNaoConfig.sql");

		// Column name -> field type code (0, 1 or 2)
		fieldsEndereco.put("CODEND", 2);
		fieldsEndereco.put("ENDERECO", 1);
		fieldsEndereco.put("DESCREND", 1);
		fieldsEndereco.put("CODPROD", 2);
		fieldsEndereco.put("DESCRPROD", 1);
		fieldsEndereco.put("CODVOLPAD", 1);
		fieldsEndereco.put("CODVOL", 1);
		fieldsEndereco.put("CODERRO", 1);
		fieldsEndereco.put("ERRO", 1);

		// This is the largest column map, with 24 entries. Both identifiers and quantities such as
		// ESTMAX, LASTRO and DECQTD get code 2.
		fieldsProduto.put("CODPROD", 2);
		fieldsProduto.put("DESCRPROD", 1);
		fieldsProduto.put("COMPLDESC", 1);
		fieldsProduto.put("REFERENCIA", 1);
		fieldsProduto.put("CODEND", 2);
		fieldsProduto.put("ENDERECO", 1);
		fieldsProduto.put("DESCREND", 1);
		fieldsProduto.put("CODVOL", 1);
		fieldsProduto.put("ESTMAX", 2);
		fieldsProduto.put("CODVOLESTMAX", 1);
		fieldsProduto.put("CODVOLEND", 1);
		fieldsProduto.put("UMAUNIDADE", 1);
		fieldsProduto.put("LASTRO", 2);
		fieldsProduto.put("CAMADAS", 2);
		fieldsProduto.put("CODTIPOPER", 2);
		fieldsProduto.put("DESCROPER", 1);
		fieldsProduto.put("CODAREASEP", 2);
		fieldsProduto.put("NOMEAREASEP", 1);
		fieldsProduto.put("NORMAPALET", 2);
		fieldsProduto.put("NORMAPALETVOA", 2);
		fieldsProduto.put("CODVOLPICKING", 1);
		fieldsProduto.put("DECQTD", 2);
		// CODERRO and ERRO appear with code 1 in each of the five column maps.
		fieldsProduto.put("CODERRO", 1);
		fieldsProduto.put("ERRO", 1);

		fieldsEquip.put("CODEQUIP", 2);
		fieldsEquip.put("CODTIPEQUIP", 2);
		fieldsEquip.put("DESCRICAO", 1);
		fieldsEquip.put("ATIVO", 1);
		// Capacity and weight limits share code 2 with the numeric identifiers.
		fieldsEquip.put("M3MAX", 2);
		fieldsEquip.put("NIVELMAX", 2);
		fieldsEquip.put("NIVELMIN", 2);
		fieldsEquip.put("PESOMAX", 2);
		fieldsEquip.put("PESOMIN", 2);
		fieldsEquip.put("TIPO", 1);
		fieldsEquip.put("CODERRO", 1);
		fieldsEquip.put("ERRO", 1);

		fieldsUser.put("CODUSU", 2);
		fieldsUser.put("NOMEUSU", 1);
		// DTLIMACESSO and DTALTER are the only entries in any map that get code 0.
		fieldsUser.put("DTLIMACESSO", 0);
		fieldsUser.put("EMAIL", 1);
		fieldsUser.put("NIVEL", 2);
		fieldsUser.put("DTALTER", 0);
		fieldsUser.put("CODERRO", 1);
		fieldsUser.put("ERRO", 1);

		// CODEMP is the only column in this map with code 2.
		fieldsEmpresa.put("CODEMP", 2);
		fieldsEmpresa.put("NOMEFANTASIA", 1);
		fieldsEmpresa.put("RAZAOSOCIAL", 1);
		fieldsEmpresa.put("CGC", 1);
		fieldsEmpresa.put("ATIVO", 1);
		fieldsEmpresa.put("CODERRO", 1);
		fieldsEmpresa.put("ERRO", 1);

	}

}
