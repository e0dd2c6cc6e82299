// Stand-in for the host ERP platform: one property of a DynamicVO, as its iterator returns it.
package br.com.meldaria.jape.vo;

public class VOProperty {
    private final String name;

    public VOProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
