/*
 * Lists the receipt situations, each with an int code read through getValue. From
 * PROBLEMAS_CONFIRMACAO_NOTA onward the codes no longer match ordinal(), so persist and compare
 * getValue.
 */
package br.com.meldaria.mgewms.model.helpper;

public enum SituacaoRecebimentoEnum {
	AGUARDANDO_CONFERENCIA(0),
	EM_PROCESSO_CONFERENCIA(1),
	CONFERENCIA_DIVERGENCIA(2),
	
	PROBLEMAS_CONFIRMACAO_NOTA(22),
	AGUARDANDO_RECONTAGEM(23),
	
	AGUARDANDO_ARMAZENAGEM(3),
	
	PARCIALMENTE_CONFERIDO(30),
	ENVIADO_ARMAZENAGEM(4),
	ARMAZENADO(5),
	ARMAZENADO_PARCIAL(50),
	CONCLUIDO(6);
	
	private final int value;
	
	private SituacaoRecebimentoEnum(int value){
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
