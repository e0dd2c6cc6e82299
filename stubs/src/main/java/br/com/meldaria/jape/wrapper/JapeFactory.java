// Stand-in for the host ERP platform: hands out the entity DAO wrappers.
package br.com.meldaria.jape.wrapper;

public final class JapeFactory {
    private JapeFactory() {
    }

    public static JapeWrapper dao(String entityName) {
        return new JapeWrapper(entityName);
    }
}
