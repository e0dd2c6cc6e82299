// Stand-in for the host ERP platform: the value object of an entity row.
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
