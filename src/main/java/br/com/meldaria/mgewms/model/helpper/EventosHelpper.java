/*
 * Static helpers that run note validations through event classes and turn their outcomes into
 * ValidationMessages. EventoWarningException becomes a WARNING entry and EventoLimiteException
 * becomes an ERROR entry, while any other exception propagates. carregarNotaVO loads a note header
 * by key for validarAtraso. consumidorOuAvista and getClassificacaoICMS read partner, TOP and
 * negotiation data.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.events.EventoAtraso;
import br.com.meldaria.mgewms.model.events.EventoLiberacaoConfirmacao;
import br.com.meldaria.mgewms.model.events.EventoSemVenda;
import br.com.meldaria.mgewms.model.exceptions.EventoLimiteException;
import br.com.meldaria.mgewms.model.exceptions.EventoWarningException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.TipoNegociacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ValidationMessages;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class EventosHelpper {
	
	/**
	 * Uses the TOP's CLASSIFICMS unless it is null or "A", in which case the partner's value is
	 * returned.
	 */
	private static String getClassificacaoICMS(CabecalhoNotaVO notaVO){
		TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
		
		if (topVO.getCLASSIFICMS() != null &&  !"A".equals(topVO.getCLASSIFICMS())) {
			return topVO.getCLASSIFICMS();
		} else {
			ParceiroVO parcVO = (ParceiroVO) notaVO.getParceiro().wrapInterface(ParceiroVO.class);
			return parcVO.getCLASSIFICMS();
		}
	}
	
	/**
	 * evento.apagarSolicitacao runs before any check, so it happens even when the note is skipped.
	 * For a note that passes, validation failures are returned as messages, except for the
	 * consumer-negotiation mismatch, which throws.
	 */
	public static ValidationMessages validarAtraso(BigDecimal nuNota) throws Exception{
		ValidationMessages mensagens = new ValidationMessages();
		EventoAtraso evento = new EventoAtraso(nuNota);
		evento.apagarSolicitacao();
		
		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);
		// Notes with TIPMOV other than "V", "P" or "L", or with a zero sale type or partner,
		// return an empty message list.
		if (("V-P-L".indexOf(notaVO.getTIPMOV()) == -1) || (notaVO.getCODTIPVENDA().intValue() == 0) || (notaVO.getCODPARC().intValue() == 0)){
			return mensagens;
		}
		TipoNegociacaoVO tipoVendaVO = (TipoNegociacaoVO) ((DynamicVO) notaVO.getTipoNegociacao()).wrapInterface(TipoNegociacaoVO.class);
		// Throws when the negotiation's PODECONSUMIDOR is anything but "S" (null included) while
		// the ICMS classification is "C".
		if ("S".equals(tipoVendaVO.getPODECONSUMIDOR()) == false && "C".equals(getClassificacaoICMS(notaVO))){
			throw new IllegalStateException("Tipo de Negociação não pode ser usado para \nParceiro com 'Classificação ICMS' igual a Consumidor.");
		}
		
		TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
		// Any VALIDAATRASO value other than "N", including null, runs the delay validation.
		if ("N".equals(topVO.getVALIDAATRASO()) == false) {
			try {
				evento.validarAtraso(notaVO);
			} catch (EventoWarningException e) {
				mensagens.add(ValidationMessages.WARNING, e.getMessage());
			} catch (EventoLimiteException e) {
				mensagens.add(ValidationMessages.ERROR, e.getMessage());
			}
		}
		return mensagens;
	}
	
	/**
	 * True when the partner name is exactly "CONSUMIDOR". Otherwise the negotiation is looked up
	 * by code and timestamp, and the result is true only for SUBTIPOVENDA "1", "6" or "7".
	 */
	public static boolean consumidorOuAvista(CabecalhoNotaVO notaVO, ParceiroVO parcVO) throws Exception {
		boolean result = false;
		PersistentLocalEntity entityTipoVenda = null;

		result = "CONSUMIDOR".equals(parcVO.getNOMEPARC());

		if (!result) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				entityTipoVenda = dwfEntityFacade.findEntityByPrimaryKey("TipoNegociacao", new Object[] {notaVO.getCODTIPVENDA(), notaVO.getDHTIPVENDA()});
			} catch (FinderException e) {
			}
			if (entityTipoVenda == null) {
				throw new IllegalArgumentException("Tipo de Negociação não encontrado.");
			}
			TipoNegociacaoVO tipNegVO = (TipoNegociacaoVO) ((DynamicVO) entityTipoVenda.getValueObject()).wrapInterface(TipoNegociacaoVO.class);
			String subTipoVenda = tipNegVO.getSUBTIPOVENDA();

			result = ("1".equals(subTipoVenda) || "6".equals(subTipoVenda) || "7".equals(subTipoVenda));
		}

		return result;
	}
	
	public static ValidationMessages validarLiberacaoConfirmacao(BigDecimal nuNota, boolean exigeLiberacao) throws Exception {
		// intValue truncates, so a fractional key such as 0.5 is rejected along with null and
		// zero.
		if (nuNota == null || nuNota.intValue() == 0) {
			throw new IllegalArgumentException("NUNota deve ser informado para validar liberação.");
		}

		ValidationMessages messages = new ValidationMessages();
		EventoLiberacaoConfirmacao evento = new EventoLiberacaoConfirmacao(nuNota, exigeLiberacao);
		try {
			evento.validarLiberacaoConfirmacao();
		} catch (EventoLimiteException e) {
			messages.add(ValidationMessages.ERROR, e.getMessage());
		}
		return messages;
	}
	
	/**
	 * A swallowed FinderException and a null result both end in the same IllegalArgumentException.
	 */
	public static CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Nota não encontrada.");
		}

		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}
	
	public static ValidationMessages validarParceiroSemVenda(BigDecimal nuNota) throws Exception {
		// Only null is rejected here; a zero key is passed on to EventoSemVenda.
		if (nuNota == null) {
			throw new IllegalArgumentException("NUNOTA é obrigatório para validar parceiro sem venda.");
		}

		ValidationMessages mensagens = new ValidationMessages();
		EventoSemVenda evento = new EventoSemVenda(nuNota);
		try {
			evento.validarParceiroSemVenda();
		} catch (EventoWarningException e) {
			mensagens.add(ValidationMessages.WARNING, e.getMessage());
		} catch (EventoLimiteException e) {
			mensagens.add(ValidationMessages.ERROR, e.getMessage());
		}
		return mensagens;
	}
}
