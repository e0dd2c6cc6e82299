/*
 * Declares an empty class with no fields or methods.
 */
package br.com.meldaria.mgewms.model.resources;

public class LoaderSql{
}
