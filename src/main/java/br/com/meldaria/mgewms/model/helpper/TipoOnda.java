/*
 * Three wave types, declared as plain constants with no fields or methods.
 */
package br.com.meldaria.mgewms.model.helpper;

public enum TipoOnda {
	SEPARACAO_NORMAL, SEPARACAO_BALCAO, REMESSA_GARANTIA;
}
