// Stand-in for the host ERP platform: the level mask of an entity's hierarchical codes.
package br.com.meldaria.modelcore.util;

import java.util.Arrays;

public class BuilderHierarqUtil {
    /**
     * Reads parameter "mascara.&lt;entity&gt;" (text such as "9.99.999") and answers the digit count
     * of each level, e.g. {1, 2, 3}.
     */
    public static int[] buildMascaraEntidade(String entityName) throws Exception {
        Object mask = MGECoreParameter.getParameter("mascara." + entityName);
        if (mask == null || mask.toString().trim().isEmpty()) {
            throw new IllegalStateException("Mascara de codigo nao configurada: parametro mascara." + entityName);
        }
        return Arrays.stream(mask.toString().trim().split("\\.")).mapToInt(String::length).toArray();
    }
}
