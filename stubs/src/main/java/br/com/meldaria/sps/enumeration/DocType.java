// Stand-in for the host ERP platform: the kind of a printed document.
package br.com.meldaria.sps.enumeration;

public enum DocType {
    OUTRO
}
