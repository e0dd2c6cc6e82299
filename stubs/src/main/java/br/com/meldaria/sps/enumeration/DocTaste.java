// Stand-in for the host ERP platform: the producer of a printed document's content.
package br.com.meldaria.sps.enumeration;

public enum DocTaste {
    JASPER
}
