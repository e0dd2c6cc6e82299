/*
 * Picks the next WMS task item for a user and equipment: it builds a task-queue query from a SQL
 * template, walks the rows in order, row-locks the first eligible item and marks it as being
 * executed. The template is shaped by the task code, by system parameters and by lookups cached in
 * the HTTP session, while named parameters carry the user, the equipment weight limits, the
 * company lists and the area filters. Rows flagged as over the equipment weight are set aside and
 * retried after all other rows, and such an item is split into one that fits when needed. A static
 * read-write lock lets queue searches run together while write-locked work runs alone. The
 * instance fields set through the setters must be filled before getProxima runs.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.VolumeAlternativoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TipoEquipamentoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ejb.FinderException;

/**
 * One instance holds the settings for a single queue lookup; getFilaTarefas shows the setter calls
 * that prepare it.
 */
public class FilaTarefas {

    /**
     * Static, so it is shared by every instance and by every caller of execWithReadLock and
     * execWithWriteLock; getProxima takes the read side only in the new search mode.
     */
    private static final ReentrantReadWriteLock taskQueueLock = new ReentrantReadWriteLock();
    /**
     * Set from whether TGWUAS has rows for the user and bound as RESTRINGE_AREA_SEP, except in
     * counter sales, where "N" is always bound.
     */
    private boolean temRestricaoAreaSep;
    /**
     * True when the requested task code was 17; getFilaTarefas then changes codTarefa to 3, so
     * this flag is what keeps the counter-sale case.
     */
    private boolean vendaBalcao;
    private BigDecimal codUsu;
    private BigDecimal codTarefa;
    private BigDecimal codEquipam;
    private BigDecimal codProd;
    private BigDecimal codEnd;
    private DynamicVO tipoEquipVO;
    private BigDecimal nuSeparacaoAtual;
    private BigDecimal codEndDestinoColetor;
    private EntityFacade dwfEntityFacade;
    /**
     * Starts at zero and is replaced in getFilaTarefasSQL when weight validation applies;
     * getProxima later passes it to fragmentaTarefaSeNecessario, so the query must be built first.
     */
    private BigDecimal pesoAtualNoEquip = BigDecimal.ZERO;
    private String empresasPermitidas;
    private String empresasNaoPermitidas;
    /**
     * Bound as NUTAREFAPICKINT, or as zero when null.
     */
    private BigDecimal nuTarefaPickingIntermediario;
    /**
     * A non-zero value turns on area filtering in getFilaTarefasSQL and overrides
     * codAreaSepEsteira for CODAREASEP, because it is bound later.
     */
    private BigDecimal codAreaSep;
    private BigDecimal codAreaSepEsteira;
    private String posicaoEsteira;
    /**
     * When true, getFilaTarefasSQL binds posicaoEsteira and codAreaSepEsteira.
     */
    private boolean separacaoEsteira;

    /**
     * Key of the single HTTP-session map that holds every cached flag below, so each cached lookup
     * runs once per session while that map lives, unless its query fails.
     */
    private static final String ATRIBUTOS_SESSAO_FILA_TAREFAS_WMS =
            "br.com.meldaria.mgewms.model.helpper.FilaTarefas.ATRIBUTOS_SESSAO_FILA_TAREFAS_WMS";
    private static final String ATRIBUTO_UTILIZA_GRUPO_ENDERECOS = "ATRIBUTO_UTILIZA_GRUPO_ENDERECOS";
    private static final String ATRIBUTO_TEM_LIGACAO_EQUIP_TAREFA = "ATRIBUTO_TEM_LIGACAO_EQUIP_TAREFA";
    private static final String ATRIBUTO_TEM_TOP_BALCAO = "ATRIBUTO_TEM_TOP_BALCAO";
	
	/**
	 * Returns the next item for the user, already locked and set to situation "E", or null when
	 * none is available. It checks the user-task link, builds and runs the queue query, then takes
	 * the first row that is within weight, lockable in situation "A" and not run by someone else;
	 * only when no row qualifies does it retry the over-weight rows, splitting them to fit. Throws
	 * if the user lacks the task or if the read lock is not obtained within one minute.
	 */
	public DynamicVO getProxima() throws Exception {

        // Same test as in getFilaTarefasSQL: the parameter must be on and the task code must be 3
        // or 17; it picks both the query template and whether the queue read lock is taken.
        boolean utilizaNovaBuscaTarefa = MGECoreParameter.getParameterAsBoolean("wms.utiliza.nova.busca.tarefa")
                && ((this.codTarefa.intValue() == 3) || (this.codTarefa.intValue() == 17));
        
		NativeSql sql = null;
		Lock lo = null;
		try {
		    
			// Fails before any query runs when the user has no UsuarioTarefa link for the task.
			validaTarefaUsuario();

			DynamicVO itemTarefaVO = null;
			sql = getFilaTarefasSQL();
			
			if (utilizaNovaBuscaTarefa) {
                // The read lock lets several searches run at once but waits while
                // execWithWriteLock holds the write side; the wait is capped at one minute.
                lo = taskQueueLock.readLock();
                if (!lo.tryLock(1L,TimeUnit.MINUTES)) {
                    throw new Exception(
                            "O sistema não conseguiu adquirir o lock de leitura para a fila de tarefas. Tente novamente em alguns instantes.");
                }
			}

			ResultSet rset = sql.executeQuery();

			Collection<ItemFilaTarefa> tarefasAcimaDoPeso = new ArrayList<>();

            // Drops cached ItemTarefa entries so the finder in lockItemTarefa reads the current
            // rows and not stale cached ones.
            this.dwfEntityFacade.clearSessionCache("ItemTarefa");

            // Boolean.getBoolean reads a JVM system property, so verbose tracing is switched on
            // with -Dwms.log.fila=true.
            boolean verboseLog = Boolean.getBoolean("wms.log.fila");

			while (rset.next()) {
			    
                if (verboseLog) {
                    System.out.println("Processando Tarefa fila: NUTAREFA=" + rset.getBigDecimal("NUTAREFA")
                            + ", SEQUENCIA=" + rset.getBigDecimal("SEQUENCIA"));
                }
                
				// Kept for each row because the in-execution check below only runs for counter
				// sales or for rows with a non-zero NUMNOTA.
				int numNota = rset.getInt("NUMNOTA");
				
				//Verifica se o peso já foi ultrapassado do equipamento
                if (rset.getInt("PESO_ADEQUADO") != 0) {
                    if (verboseLog) {
                        System.out.println("Tarefa fila peso inadequado: NUTAREFA=" + rset.getBigDecimal("NUTAREFA")
                            + ", SEQUENCIA=" + rset.getBigDecimal("SEQUENCIA"));
                    }
                    ItemFilaTarefa ift = new ItemFilaTarefa();
					ift.nuTarefa = rset.getBigDecimal("NUTAREFA");
					ift.sequencia = rset.getBigDecimal("SEQUENCIA");
					ift.numNota = numNota;
					tarefasAcimaDoPeso.add(ift);
					continue;
				}
				
				// Returns null when the item lock is held elsewhere or the item is no longer in
				// situation "A"; the loop then moves on to the next row.
				itemTarefaVO = lockItemTarefa(rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA"),
				        this.dwfEntityFacade);

                if (verboseLog) {
                    System.out.println("Lock Tarefa fila: NUTAREFA=" + rset.getBigDecimal("NUTAREFA")
                            + ", SEQUENCIA=" + rset.getBigDecimal("SEQUENCIA") + ", lock=" + (itemTarefaVO != null));
                }

				// A locked item is dropped when another user already runs part of the same task,
				// and the search continues with the next row.
				if ((itemTarefaVO != null) && (vendaBalcao || (numNota != 0))) {
					//Verifica se já está em execução por outro executante
					if (jaEmExecucaoPorOutroExecutante(itemTarefaVO, this.codUsu)) {
						//Se já estiver em execução por outra pessoa em uma dependencia podemos omitir a tarefa 
						itemTarefaVO = null;
						continue;
					}
				}
				
				// se achou uma tarefa termina o loop 
				if (itemTarefaVO != null) {
                    if (verboseLog) {
                        System.out.println("Tarefa fila será retornada: NUTAREFA=" + rset.getBigDecimal("NUTAREFA")
                                + ", SEQUENCIA=" + rset.getBigDecimal("SEQUENCIA"));
                    }
					break;
				}
			}


			// Second pass, in query order: each deferred item is locked and checked the same way,
			// then fragmentaTarefaSeNecessario returns it unchanged, returns a new item that fits,
			// or returns null, in which case the next one is tried.
			if ((itemTarefaVO == null) && (!tarefasAcimaDoPeso.isEmpty())) {
				Iterator<ItemFilaTarefa> ite = tarefasAcimaDoPeso.iterator();
				while (ite.hasNext()) {
					ItemFilaTarefa ift = ite.next();
					itemTarefaVO = lockItemTarefa(ift.nuTarefa, ift.sequencia, this.dwfEntityFacade);
					if (itemTarefaVO != null) {
						if (vendaBalcao || ift.numNota != 0) {
							//Verifica se já está em execução
							if (jaEmExecucaoPorOutroExecutante(itemTarefaVO, this.codUsu)) {
								itemTarefaVO = null;
								continue;
							}
						}
						
						// Uses pesoAtualNoEquip as filled by getFilaTarefasSQL; a non-null result
						// may be a newly created item rather than the locked one.
						itemTarefaVO = fragmentaTarefaSeNecessario(itemTarefaVO, this.tipoEquipVO, this.codUsu,
								this.pesoAtualNoEquip, this.dwfEntityFacade);
					}
					if (itemTarefaVO != null) {
						break;
					}
				}
			}
			
			// Se encontrou tarefa seta estado e propriedades   
			if (itemTarefaVO != null) {
                // Stores situation "E", the equipment and the executor on the chosen item through
                // its entity.
                FilaTarefas.ativaNovoItemTarefa(itemTarefaVO, this.codEquipam, this.codUsu, this.dwfEntityFacade);
			}
			
			return itemTarefaVO;
		} finally {
			NativeSql.releaseResources(sql);
			
			// Unlocks only when this thread has at least one read hold; lo stays null when the new
			// search mode is off.
			if ((lo != null) && (taskQueueLock.getReadHoldCount() > 0)) {
			    lo.unlock();
			}
		}
	}

    /**
     * Runs r while holding the queue read lock, so r can overlap with getProxima searches but not
     * with execWithWriteLock work. Throws without running r when the lock is not acquired within
     * one minute.
     */
    public static void execWithReadLock(Runnable r) throws Exception {
        Lock lo = null;
        try {
            lo = taskQueueLock.readLock();
            if (!lo.tryLock(1L,TimeUnit.MINUTES)) {
                throw new Exception("O sistema não conseguiu adquirir o lock de leitura para a fila de tarefas. Tente novamente em alguns instantes.");
            }
            r.run();
        } finally {
            if ((lo != null) && (taskQueueLock.getReadHoldCount() > 0)) {
                lo.unlock();
            }
        }
    }

    /**
     * Runs r with no queue reader or other writer active. Unlike the read side, lock() waits with
     * no time limit.
     */
    public static void execWithWriteLock(Runnable r) throws Exception {
        Lock lo = null;
        try {
            lo = taskQueueLock.writeLock();
            lo.lock();
            r.run();
        } finally {
            // The unlock only runs when this thread really owns the write lock.
            if ((lo != null) && (taskQueueLock.isWriteLockedByCurrentThread())) {
                lo.unlock();
            }
        }
    }

	/**
	 * Shorthand for the full overload with no product, address or company filters.
	 */
	public static NativeSql getFilaTarefas(BigDecimal codUsu, BigDecimal codTarefa, BigDecimal nuSeparacao,
			BigDecimal codEquipamento, JdbcWrapper jdbc) throws Exception {
		return FilaTarefas.getFilaTarefas(codUsu, codTarefa, nuSeparacao, codEquipamento, null, null, null, null, jdbc);
	}

	/**
	 * Builds, without running it, the queue query for a user and task, for callers that run and
	 * release it themselves. It registers the DWF facade and the given JDBC in
	 * WmsHelper.CacheCenter for the build, because getFilaTarefasSQL reads the JDBC from there,
	 * and unregisters in the finally block even when the build fails. The returned NativeSql keeps
	 * the caller's JdbcWrapper.
	 */
	public static NativeSql getFilaTarefas(BigDecimal codUsu, BigDecimal codTarefa, BigDecimal nuSeparacao,
			BigDecimal codEquipamento, BigDecimal codProd, BigDecimal codEnd, String empresasPermitidas,
			String empresasNaoPermitidas, JdbcWrapper jdbc) throws Exception {
	    
		NativeSql result = null;
		ResultSet rset = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);

            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
    
			FilaTarefas ft = new FilaTarefas();
			
    		NativeSql sql = new NativeSql(jdbc);
    		// Any row in TGWUAS for the user turns on the area-separation restriction; only
    		// whether a row exists is read.
    		sql.appendSql("SELECT 1 FROM TGWUAS WHERE CODUSUSEP = :CODUSU");
    		sql.setNamedParameter("CODUSU", codUsu);
    		rset = sql.executeQuery();
    		boolean temRestricaoAreaSep = rset.next();
    		rset.close();
    		NativeSql.releaseResources(sql);
    		
    		// Task 17 is handled as task 3 with the counter-sale flag set: codTarefa 17 gives
    		// vendaBalcao true and codTarefa 3 for both the equipment lookup and the query.
    		boolean balcao = codTarefa.intValue() == 17;
    		if (balcao) {
    			codTarefa = BigDecimal.valueOf(3);
    		}
    		
    		TipoEquipamentoVO tipoEquipamento = WmsHelper.getTipoEquipamento(codEquipamento, codTarefa, jdbc);

    		ft.setTemRestricaoAreaSep(temRestricaoAreaSep);
    		ft.setVendaBalcao(balcao);
    		ft.setCodUsu(codUsu);
    		ft.setCodTarefa(codTarefa);
    		ft.setCodEquipam(codEquipamento);
    		ft.setTipoEquipVO(tipoEquipamento);
    		ft.setNuSeparacaoAtual(nuSeparacao);
    		// There is no collector destination here, so DESTINO_COLETOR is bound as zero.
    		ft.setCodEndDestinoColetor(null);
    		ft.setDwfEntityFacade(dwfEntityFacade);
    		ft.setEmpresasNaoPermitidas(empresasNaoPermitidas);
    		ft.setEmpresasPermitidas(empresasPermitidas);
            ft.setCodProd(codProd);
            ft.setCodEnd(codEnd);
            
    		result = ft.getFilaTarefasSQL();
		} finally {
    		WmsHelper.CacheCenter.unregistry();
		}
		return result;
	}
	
	/**
	 * Loads one of two SQL templates and edits its text and named parameters to match this
	 * instance's settings and the system parameters. Each removeSQLComment call is given one $…$
	 * marker from the template, chosen by task code and parameters. As side effects it fills
	 * pesoAtualNoEquip, and it throws when the equipment type may not run the task.
	 */
	private NativeSql getFilaTarefasSQL() throws Exception {
	    
	    boolean utilizaNovaBuscaTarefa = MGECoreParameter.getParameterAsBoolean("wms.utiliza.nova.busca.tarefa")
                && ((this.codTarefa.intValue() == 3) || (this.codTarefa.intValue() == 17));
	    
		JdbcWrapper jdbc = WmsHelper.CacheCenter.getJdbc();

		NativeSql sql = new NativeSql(jdbc);
        if (utilizaNovaBuscaTarefa) {
            sql.loadSql(LoaderSql.class, "queFilaTarefasFatoSep.sql");
        } else {
            sql.loadSql(LoaderSql.class, "queFilaTarefas.sql");
        }
        sql.setFetchSize(10);

		// The cast unboxes the value, so this parameter must hold a Boolean; a null value would
		// throw NullPointerException.
		boolean usaTabelasAbertas = (Boolean) MGECoreParameter.getParameter("wms.usa.tabelas.abertas");
		boolean iniciaSepBalcaoPendenteRessuprimento = MGECoreParameter.getParameterAsBoolean("wms.inicia.separacao.balcao.pendente.ressuprimento");
		boolean exigeCadastroVolumePorUsuario = MGECoreParameter.getParameterAsBoolean("wms.exigir.cadastro.unidade.volume.por.usuario.busca.tarefas");
		Boolean temTopBalcao = temTopBalcao(jdbc);
		
		// Replaces the placeholder with two EXISTS checks that require TGWUXU rows for the user on
		// both the weight volume and the destination volume. The column alias is FSEP in the new
		// template and ITT in the old one, and the text ends in AND so the template's next
		// condition still joins on.
		if (exigeCadastroVolumePorUsuario) {
			StringBuffer whereValidacaoVolumeUsuario = new StringBuffer();
			whereValidacaoVolumeUsuario.append(" EXISTS(SELECT 1 FROM TGWUXU UXU WHERE UXU.CODUSU = :CODUSU AND UXU.CODVOL = "
					+ (utilizaNovaBuscaTarefa ? "FSEP.CODVOLPESO" : "ITT.CODVOLPESO") + ") ");
            whereValidacaoVolumeUsuario.append(" AND EXISTS(SELECT 1 FROM TGWUXU UXU WHERE UXU.CODUSU = :CODUSU AND UXU.CODVOL ="
                    + (utilizaNovaBuscaTarefa ? "FSEP.CODVOLDEST" : "ITT.CODVOLDEST") + ") AND ");
			StringUtils.replaceString("--{$VALIDACAO_CODVOL_POR_USUARIO$}", whereValidacaoVolumeUsuario.toString()
					,sql.getSqlBuf(),true);
		}
				
		// Task codes 3 and 17 get the separation marker, task 6 gets the inventory marker only
		// when counting with pendencies is not allowed, and every code other than 6 gets the
		// non-inventory marker; the else branch does the same with the NAO_USA markers.
		if (usaTabelasAbertas) {
			sql.removeSQLComment("$LIGAR_TABELA_ABERTA$");
			if ((this.codTarefa.intValue() == 3) || (this.codTarefa.intValue() == 17)) {
				sql.removeSQLComment("$LIGAR_TABELA_ABERTA_SEP$");				
			} else if (this.codTarefa.intValue() == 6 && 
					!MGECoreParameter.getParameterAsBoolean("wms.permite.contagem.estoque.com.pendencias")) {
				sql.removeSQLComment("$LIGAR_TABELA_ABERTA_INVENTARIO$");
			}
			if (this.codTarefa.intValue() != 6) {
				sql.removeSQLComment("$LIGAR_TABELA_ABERTA_NAO_INVENTARIO$");
			}
		} else {
			sql.removeSQLComment("$NAO_USA_TABELA_ABERTA$");
			if ((this.codTarefa.intValue() == 3) || (this.codTarefa.intValue() == 17)) {
				sql.removeSQLComment("$NAO_USA_TABELA_ABERTA_SEP$");
			} else if (this.codTarefa.intValue() == 6 && 
					!MGECoreParameter.getParameterAsBoolean("wms.permite.contagem.estoque.com.pendencias")) {
				sql.removeSQLComment("$NAO_USA_TABELA_ABERTA_INVENTARIO$");
			}
			if (this.codTarefa.intValue() != 6) {
				sql.removeSQLComment("$NAO_USA_TABELA_ABERTA_NAO_INVENTARIO$");
			}
		}
		
		if ((this.codTarefa.intValue() == 3) || (this.codTarefa.intValue() == 17)) {
			sql.removeSQLComment("$USA_TGWSEP$");
			if (temTopBalcao) {
				if (vendaBalcao) {
					sql.removeSQLComment("$BALCAO$");
				} else {
					sql.removeSQLComment("$NAO_BALCAO$");
				}
			}
		} else {
			sql.removeSQLComment("$NAO_USA_TGWSEP$");
		}
		
		// Both replenishment task codes from RessuprimentoHelper share the same marker.
		if ((this.codTarefa.intValue() == RessuprimentoHelper.TIPO_TAREFA_REABASTECIMENTO) || (this.codTarefa.intValue() == RessuprimentoHelper.TIPO_TAREFA_REABASTECIMENTO_CORRETIVO)) {
			sql.removeSQLComment("$REABASTECIMENTOS$");
		}
		
		if (this.codTarefa.intValue() == 6) {
			if (!MGECoreParameter.getParameterAsBoolean("wms.permite.contagem.estoque.com.pendencias")) {
				sql.removeSQLComment("$INVENTARIO$");
			}
		} else {
			sql.removeSQLComment("$NAO_INVENTARIO$");
		}
		
		// Codes 2, 4 and 5 take the first branch; codes 2 and 5 also turn on the receiving-order
		// markers below.
		if ((this.codTarefa.intValue() == 4) || (this.codTarefa.intValue() == 2) || (this.codTarefa.intValue() == 5)) {
			sql.removeSQLComment("$RESSUPRIMENTO_ARMAZENAGEM$");
		} else {
			sql.removeSQLComment("$NAO_RESSUPRIMENTO_ARMAZENAGEM$");
		}
		
		if ((this.codTarefa.intValue() == 2) || (this.codTarefa.intValue() == 5)) {
			sql.removeSQLComment("$CALCULA_ORDEM_RECEBIMENTO$");
			sql.removeSQLComment("$LIGA_VINCULO_TGWREC_TGWTRA$");
			sql.removeSQLComment("$USA_TGWREC$");
		} else {
			sql.removeSQLComment("$NAO_CALCULA_ORDEM_RECEBIMENTO$");
			sql.removeSQLComment("$NAO_USA_TGWREC$");
		}

		// Cached per session; true when TGWEGE has at least one row.
		boolean utilizaGrupoEnderecos = utilizarGrupoEnderecos(jdbc);
		if (utilizaGrupoEnderecos) {
			sql.removeSQLComment("$RESTRICAO_PARA_GRUPOS_ENDEREÇO$");
		}

		// Dialect 1 replaces ${user.prefix} with the connection's user name followed by a dot; any
		// other dialect removes the placeholder.
		if (jdbc.getDialect() == 1) {
			StringUtils.replaceString("${user.prefix}", jdbc.getConnection().getMetaData().getUserName() + ".",
					sql.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("${user.prefix}", "", sql.getSqlBuf(), true);
		}

		// Defaults that turn weight checking off; they are overwritten below only for an equipment
		// type with bounded weights.
		sql.setNamedParameter("PESO_ATUAL", BigDecimal.ZERO);
		sql.setNamedParameter("VALIDAR_PESO", "N");
		
		if (this.tipoEquipVO != null) {
			validaEquipamentoTarefa();
			// Weight is validated only when PESOMIN is not negative and PESOMAX is below 99999999;
			// the equipment's current load is then bound as PESO_ATUAL and also kept in
			// pesoAtualNoEquip.
			if ((this.tipoEquipVO.asDouble("PESOMIN") >= 0D) && (this.tipoEquipVO.asDouble("PESOMAX") < 99999999D)) {
				this.pesoAtualNoEquip = WmsHelper.getPesoAtualEquipamento(this.tipoEquipVO, this.codUsu, jdbc);
				sql.setNamedParameter("PESO_ATUAL", BigDecimalUtil.getValueOrZero(this.pesoAtualNoEquip));
				sql.setNamedParameter("VALIDAR_PESO", "S");
			}
			sql.setNamedParameter("PESOMIN", this.tipoEquipVO.asBigDecimalOrZero("PESOMIN"));
			sql.setNamedParameter("PESOMAX", this.tipoEquipVO.asBigDecimalOrZero("PESOMAX"));
			sql.setNamedParameter("CODTIPEQUIP", this.tipoEquipVO.asBigDecimal("CODTIPEQUIP"));
			sql.setNamedParameter("NIVEL_MAX_EQUIP", this.tipoEquipVO.asBigDecimalOrZero("NIVELMAX"));
			sql.setNamedParameter("NIVEL_MIN_EQUIP", this.tipoEquipVO.asBigDecimalOrZero("NIVELMIN"));
		} else {
			sql.setNamedParameter("PESOMIN", BigDecimal.ZERO);
			sql.setNamedParameter("PESOMAX", BigDecimal.ZERO);
			sql.setNamedParameter("CODTIPEQUIP", BigDecimal.ZERO);
			sql.setNamedParameter("NIVEL_MAX_EQUIP", BigDecimal.ZERO);
			sql.setNamedParameter("NIVEL_MIN_EQUIP", BigDecimal.ZERO);
		}

		// Runs a separate query and binds "S" when the user has a TGWUXT entry in situation 'A'
		// for this task code pair.
		sql.setNamedParameter("PRIORIZA_TAR_RESERVADA", temTarefaPriorizada() ? "S" : "N");
		
		sql.setNamedParameter("CODUSU", this.codUsu);
		sql.setNamedParameter("NUSEPARACAO", BigDecimalUtil.getValueOrZero(this.nuSeparacaoAtual));
		sql.setNamedParameter("DESTINO_COLETOR", BigDecimalUtil.getValueOrZero(this.codEndDestinoColetor));
		sql.setNamedParameter("NUTAREFAPICKINT", BigDecimalUtil.getValueOrZero(this.nuTarefaPickingIntermediario));
		sql.setNamedParameter("BALCAO", vendaBalcao ? "S" : "N");
		
		// Counter sales never restrict by separation area, whatever TGWUAS holds.
		if (vendaBalcao) {
			sql.setNamedParameter("RESTRINGE_AREA_SEP", "N");
		} else {
			sql.setNamedParameter("RESTRINGE_AREA_SEP", temRestricaoAreaSep ? "S" : "N");
		}
		
		if (vendaBalcao && !iniciaSepBalcaoPendenteRessuprimento) {
			sql.removeSQLComment("$SEPARACAO_PENDENTE_REABASTECIMENTO$");			
		}
		
		// The allowed list takes precedence, and the denied list is only used when the allowed
		// list is null or empty; either one fills ${LISTA_EMP} with the list rebuilt by
		// listaCodigosEmpresa.
		if (StringUtils.getEmptyAsNull(empresasPermitidas) != null) {
			sql.removeSQLComment("$PERMITE_EMPRESAS$");
			StringUtils.replaceString("${LISTA_EMP}", listaCodigosEmpresa(empresasPermitidas), sql.getSqlBuf(), true);
		} else if (StringUtils.getEmptyAsNull(empresasNaoPermitidas) != null) {
			sql.removeSQLComment("$NAO_PERMITE_EMPRESAS$");
			StringUtils.replaceString("${LISTA_EMP}", listaCodigosEmpresa(empresasNaoPermitidas), sql.getSqlBuf(), true);
		}

		// The integer parameter is used as an ordinal into the enum's values, so a value outside
		// that range throws ArrayIndexOutOfBoundsException.
		WmsHelper.OpcaoLancamentoSolicitacaoOcorrencia solicitarOcorrencia = WmsHelper.OpcaoLancamentoSolicitacaoOcorrencia
				.values()[MGECoreParameter.getParameterAsInt("wms.configuracao.registro.ocorrencia")];
		if ((solicitarOcorrencia == WmsHelper.OpcaoLancamentoSolicitacaoOcorrencia.SEMPRE)
				|| (solicitarOcorrencia == WmsHelper.OpcaoLancamentoSolicitacaoOcorrencia.EM_CASO_DE_CORTE)) {
			sql.removeSQLComment("$LIBERACAO_OCORRENCIA$");
		}
		
		boolean utilizaSepManual = (Boolean) MGECoreParameter.getParameter("wms.usa.separacao.manual");
		sql.setNamedParameter("UTILIZA_SEP_MANUAL", utilizaSepManual ? "S" : "N");

        boolean utilizaLiberacaoSeparacao = (Boolean) MGECoreParameter.getParameter("wms.utiliza.liberacao.separacao");
        sql.setNamedParameter("UTILIZA_LIBERACAO_SEPARACAO", utilizaLiberacaoSeparacao ? "S" : "N");

        // The product and origin address filters apply only when both values are non-null and
        // positive.
        if ((this.codProd != null) && (this.codEnd != null)
                && ((this.codProd.intValue() > 0) && (this.codEnd.intValue() > 0))) {
            sql.removeSQLComment("$POSSUI_CODPROD_CODEND$");
			sql.setNamedParameter("CODPROD", this.codProd);
			sql.setNamedParameter("CODENDORIGEM", this.codEnd);
		}
		
        // For conveyor separation, CODAREASEP gets the conveyor area; otherwise both CODAREASEP
        // and POSESTEIRASEP are bound as null.
        if (this.separacaoEsteira) {
    		sql.setNamedParameter("POSESTEIRASEP", this.posicaoEsteira);
    		sql.removeSQLComment("$SEPARACAO_AREA$");
    		sql.setNamedParameter("CODAREASEP", this.codAreaSepEsteira);
		} else {
            sql.setNamedParameter("POSESTEIRASEP", null);
			sql.setNamedParameter("CODAREASEP", null);
		}
		
        // Runs after the conveyor block, so a non-zero codAreaSep replaces the CODAREASEP value
        // bound there.
        if (BigDecimalUtil.getValueOrZero(this.codAreaSep).intValue() != 0) {
            sql.removeSQLComment("$SEPARACAO_AREA$");
            sql.setNamedParameter("CODAREASEP", this.codAreaSep);
            sql.setNamedParameter("SEPAREA", "S");
        } else {
			sql.setNamedParameter("SEPAREA", "N");
		}
		
        // Only task code 3, not 17, with neither conveyor nor area separation counts as
        // conventional separation.
        if (this.codTarefa.intValue() == 3 && !this.separacaoEsteira
                && (BigDecimalUtil.getValueOrZero(this.codAreaSep).intValue() == 0)) {
			sql.removeSQLComment("$SEPARACAO_CONVENCIONAL$");
		}
		
		setCodTarefaQuery(sql);

        boolean verboseLog = Boolean.getBoolean("wms.log.fila");
        if (verboseLog) {
            sql.logNamedParameters();
        }

		return sql;
	}

	/**
	 * Splits a comma-separated company list, trims each item, skips empty items and rewrites each
	 * one through BigDecimal, so " 10, 20,,30" gives "10,20,30". An item that is not a number
	 * makes new BigDecimal throw NumberFormatException, so only numeric text reaches the SQL.
	 */
	private static String listaCodigosEmpresa(String lista) {
		StringBuilder result = new StringBuilder();
		for (String item : lista.split(",")) {
			String codigo = item.trim();
			if (codigo.isEmpty()) {
				continue;
			}
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(new BigDecimal(codigo).toPlainString());
		}
		return result.toString();
	}

	/**
	 * Cached per session: TRUE when TGFTOP has any operation type with SEPBALCAO 'S'. When it is
	 * FALSE, getFilaTarefasSQL passes neither the BALCAO nor the NAO_BALCAO marker.
	 */
	private Boolean temTopBalcao(JdbcWrapper jdbc) throws Exception {
		Boolean temTopBalcao = (Boolean) getAtributoSessao(ATRIBUTO_TEM_TOP_BALCAO);
		
		if (temTopBalcao == null) {
			NativeSql queTemTopBalcao = new NativeSql(jdbc);
			queTemTopBalcao.appendSql("SELECT 1 FROM TGFTOP WHERE SEPBALCAO = 'S'");
			ResultSet rset = null;
			try {
				rset = queTemTopBalcao.executeQuery();
				if (rset.next()) {
					temTopBalcao = Boolean.TRUE;
				} else {
					temTopBalcao = Boolean.FALSE; 
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				if (temTopBalcao == null) {
					temTopBalcao = Boolean.TRUE;
				}
			}
			
			putAtributoSessao(ATRIBUTO_TEM_TOP_BALCAO, temTopBalcao);
		}
		return temTopBalcao;
	}
	
	/**
	 * Counts the TGWEGE rows once per session; the value is stored only after the query succeeds,
	 * so a failed query runs again on the next call.
	 */
	private boolean utilizarGrupoEnderecos(JdbcWrapper jdbc) throws Exception {
		Boolean utilizarGrupoEnderecos = (Boolean) getAtributoSessao(ATRIBUTO_UTILIZA_GRUPO_ENDERECOS);
		
		if (utilizarGrupoEnderecos == null) {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TGWEGE");
			ResultSet rset = null;
			try {
				rset = sql.executeQuery();
				utilizarGrupoEnderecos = rset.next() && (rset.getInt(1) > 0);
				putAtributoSessao(ATRIBUTO_UTILIZA_GRUPO_ENDERECOS, utilizarGrupoEnderecos);
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
		return (utilizarGrupoEnderecos == null) ? Boolean.FALSE : utilizarGrupoEnderecos;
	}
	
	/**
	 * Reads a flag from the session map; returns null when either the map or the key is absent,
	 * which callers treat as not yet computed.
	 */
	@SuppressWarnings("unchecked")
	private Object getAtributoSessao(String atributo) throws Exception {
		HashMap<String,Object> atributosSessao = (HashMap<String,Object>)ServiceContext.getCurrent().getHttpSessionAttributes().get(ATRIBUTOS_SESSAO_FILA_TAREFAS_WMS);
		return (atributosSessao != null) ? atributosSessao.get(atributo) : null;
	}

	/**
	 * Creates the session map on first use and registers it in the HTTP session; later puts go
	 * into that same HashMap object.
	 */
	@SuppressWarnings("unchecked")
	private void putAtributoSessao(String atributo, Object value){
		HashMap<String,Object> atributosSessao = (HashMap<String,Object>)ServiceContext.getCurrent().getHttpSessionAttributes().get(ATRIBUTOS_SESSAO_FILA_TAREFAS_WMS);
		if (atributosSessao == null) {
			atributosSessao = new HashMap<String,Object>();
			ServiceContext.getCurrent().putHttpSessionAttribute(ATRIBUTOS_SESSAO_FILA_TAREFAS_WMS, atributosSessao);
		}
		atributosSessao.put(atributo, value);
	}

	/**
	 * True when the task item should be skipped because someone else works on the same task. If
	 * the lock on the whole task (key "tarefa_global." plus NUTAREFA) cannot be taken, it returns
	 * true at once. Otherwise it runs a query, built once and cached in WmsHelper.CacheCenter
	 * under a fixed name, that looks for another item of the task in situation F or E executed by
	 * a different user.
	 */
	private boolean jaEmExecucaoPorOutroExecutante(DynamicVO itemTarefaVO, BigDecimal codUsuLogado) throws Exception {
	
		boolean result = false;
		
		try {
			TXLock.getSingleton().lockResource("tarefa_global." + itemTarefaVO.asInt("NUTAREFA"), false);
		} catch (TXLock.LockNotAcquiredException e) {
			return true;
		}
		
		NativeSql sql = WmsHelper.CacheCenter.getInstance().getSQLFromCache("sql.tarefa.balcao.em.execucao");
		if (sql == null) {
			sql = new NativeSql(WmsHelper.CacheCenter.getJdbc());
			sql.setReuseStatements(true);
			sql.appendSql("SELECT 1 FROM TGWITT WHERE NUTAREFA = :NUTAREFA AND SITUACAO IN('F','E') AND CODUSUEXEC <> :CODUSU");

			// Such a match counts only when no other item of the task is in a different separation
			// area found in TGWARS, or when such an item's area has a conveyor position or a
			// grouping flag other than 'N'.
			sql.appendSql(" AND ( ");
			sql.appendSql("               NOT EXISTS (SELECT 1 FROM TGWITT ITT2 ");
			sql.appendSql("                            INNER JOIN TGWARS ARS ON (ITT2.CODAREASEP = ARS.CODAREASEP) ");
			sql.appendSql("                            WHERE ITT2.NUTAREFA = TGWITT.NUTAREFA ");
			sql.appendSql("                              AND ITT2.CODAREASEP <> TGWITT.CODAREASEP) ");
			sql.appendSql("               OR ");
			sql.appendSql("               EXISTS (SELECT 1 FROM TGWITT ITT2 ");		
			sql.appendSql("                            INNER JOIN TGWARS ARS ON (ITT2.CODAREASEP = ARS.CODAREASEP) ");
			sql.appendSql("                            WHERE ITT2.NUTAREFA = TGWITT.NUTAREFA ");
			sql.appendSql("                              AND ITT2.CODAREASEP <> TGWITT.CODAREASEP ");
			sql.appendSql("                              AND (nullValue(ARS.POSESTEIRASEP, 'N') <> 'N' OR nullValue(AGRUPARPEDIDOSWMS,'N') <> 'N') ");
			sql.appendSql("                          ) ");
			sql.appendSql("           ) ");
	
	
			WmsHelper.CacheCenter.getInstance().putSQLOnCache("sql.tarefa.balcao.em.execucao", sql);
		}
		
		sql.setNamedParameter("CODUSU", codUsuLogado);
		sql.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
		
		ResultSet rset = sql.executeQuery();
		result = rset.next();
		rset.close();
		
		return result;
	}

	/**
	 * Loads the ItemTarefa entity by NUTAREFA and SEQUENCIA and hands it, with the VO, to the
	 * overload that writes the new state.
	 */
	public static void ativaNovoItemTarefa(DynamicVO itemTarefaVO, BigDecimal codEquip, BigDecimal codUsuExec,
			EntityFacade dwfEntityFacade) throws Exception {
		PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
				new Object[] { itemTarefaVO.asBigDecimal("NUTAREFA"), itemTarefaVO.asBigDecimal("SEQUENCIA") });
		FilaTarefas.ativaNovoItemTarefa(entity, itemTarefaVO, codEquip, codUsuExec, dwfEntityFacade);
	}

	/**
	 * Marks the item as in execution by codUsuExec on codEquip and writes the VO through the
	 * entity. The start time and executor are reset when either is missing or when the executor
	 * differs, so resuming one's own item keeps its original DHINICIALEXEC.
	 */
	public static void ativaNovoItemTarefa(PersistentLocalEntity itemTarefaEntity, DynamicVO itemTarefaVO,
			BigDecimal codEquip, BigDecimal codUsuExec, EntityFacade dwfEntityFacade) throws Exception {

		if ((itemTarefaVO.getProperty("CODUSUEXEC") == null)
				|| (itemTarefaVO.getProperty("DHINICIALEXEC") == null)
				|| (itemTarefaVO.asInt("CODUSUEXEC") != codUsuExec.intValue())) {
			itemTarefaVO.setProperty("DHINICIALEXEC", new Timestamp(System.currentTimeMillis()));
			itemTarefaVO.setProperty("CODUSUEXEC", codUsuExec);			
		}
		itemTarefaVO.setProperty("SITUACAO", "E");
		itemTarefaVO.setProperty("CODEQUIP", codEquip);
		itemTarefaVO.setProperty("OCORRENCIA", "N");
		itemTarefaEntity.setValueObject((EntityVO) itemTarefaVO);
		
	}

	/**
	 * Binds the task code pair used by IN(:CODTAREFA,:CODTAREFA2): regular replenishment is paired
	 * with corrective replenishment, code 2 with code 5, and any other code with itself, so 2
	 * gives IN(2,5) and 6 gives IN(6,6).
	 */
	private void setCodTarefaQuery(NativeSql sql) {
		sql.setNamedParameter("CODTAREFA", codTarefa);
		if (codTarefa.intValue() == RessuprimentoHelper.TIPO_TAREFA_REABASTECIMENTO) {
			sql.setNamedParameter("CODTAREFA2", RessuprimentoHelper.TIPO_TAREFA_REABASTECIMENTO_CORRETIVO);
		} else if (codTarefa.intValue() == 2) {
			sql.setNamedParameter("CODTAREFA2", 5);
		} else {
			sql.setNamedParameter("CODTAREFA2", codTarefa);
		}
	}

	/**
	 * Checks whether the user has a TGWUXT entry with SITTAREFA 'A' whose TGWTAR task has one of
	 * the codes bound by setCodTarefaQuery.
	 */
	private boolean temTarefaPriorizada() throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(WmsHelper.CacheCenter.getJdbc());
			
			sql.appendSql(" SELECT 1 ");
			sql.appendSql("\t  FROM TGWUXT UXT ");
			sql.appendSql("  WHERE UXT.CODUSUEXEC = :CODUSU ");
			sql.appendSql("\t   AND UXT.SITTAREFA = 'A'  ");
			sql.appendSql("\t   AND EXISTS( ");
			sql.appendSql("    \tSELECT 1 FROM TGWTAR TAR ");
			sql.appendSql("\t\t WHERE TAR.NUTAREFA = UXT.NUTAREFA ");
			sql.appendSql("\t\t   AND TAR.CODTAREFA IN(:CODTAREFA,:CODTAREFA2) ");
			sql.appendSql("\t   ) ");
			
			setCodTarefaQuery(sql);
			
			sql.setNamedParameter("CODUSU", this.codUsu);
			
			ResultSet rset = sql.executeQuery();
			return rset.next();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Throws unless the equipment type has a TarefaEquipamento link to the task; task 4 also
	 * accepts a link to task 15. Results, negative ones included, are cached per session under a
	 * key of type and task, such as "7:4", so each pair reaches the finder once per session.
	 */
	@SuppressWarnings("unchecked")
	private void validaEquipamentoTarefa() throws Exception {
		
		HashMap<String,Boolean> equipamentosTarefa = (HashMap<String,Boolean>) getAtributoSessao(ATRIBUTO_TEM_LIGACAO_EQUIP_TAREFA);
		if (equipamentosTarefa == null) {
			equipamentosTarefa = new HashMap<String, Boolean>();
			putAtributoSessao(ATRIBUTO_TEM_LIGACAO_EQUIP_TAREFA, equipamentosTarefa);
		}
		
		String chaveCache = this.tipoEquipVO.asBigDecimalOrZero("CODTIPEQUIP") + ":" + this.codTarefa; 
		
		if (!equipamentosTarefa.containsKey(chaveCache)) {
			try {
				this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TarefaEquipamento",
						new Object[] { this.tipoEquipVO.asBigDecimal("CODTIPEQUIP"), this.codTarefa });
				equipamentosTarefa.put(chaveCache, Boolean.TRUE);
			} catch (FinderException e) {
				if (this.codTarefa.intValue() == 4) {
					try {
						this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TarefaEquipamento",
								new Object[] { this.tipoEquipVO.asBigDecimal("CODTIPEQUIP"), 15 });
						equipamentosTarefa.put(chaveCache, Boolean.TRUE);
					} catch (FinderException e2) {
						equipamentosTarefa.put(chaveCache, Boolean.FALSE);
					}
				} else {
					equipamentosTarefa.put(chaveCache, Boolean.FALSE);
				}
			}
		}
		
		boolean temLigacao = equipamentosTarefa.get(chaveCache).booleanValue();
		
		if (!temLigacao) {
			throw new Exception(
					"O tipo de equipamento em uso não permite a execução deste tipo de tarefa: "
					+ "Tip.Equipam:" + this.tipoEquipVO.asBigDecimal("CODTIPEQUIP") + ", "
					+ "Tipo.Tarefa: " + this.codTarefa);
		}
	}

	/**
	 * Applies the same rule to the user: there must be a UsuarioTarefa row for the task, or for
	 * task 15 when the task is 4, or it throws. The result is not cached, so every getProxima call
	 * checks it.
	 */
	private void validaTarefaUsuario() throws Exception {
		boolean temLigacao = false;
		try {
			this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UsuarioTarefa", new Object[] { this.codUsu, this.codTarefa });
			temLigacao = true;
		} catch (FinderException e) {
			if ((this.codTarefa.intValue() == 4)) {
				try {
					this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UsuarioTarefa", new Object[] { this.codUsu, 15 });
					temLigacao = true;
				} catch (FinderException e2) {
				}
			}
		}
		
		if (temLigacao == false) {
			throw new Exception(
					"O usuário logado não possui liberação para executar este tipo de tarefa: "
					+ "Cod.usuário:" + this.codUsu + ", "
					+ "Tipo.Tarefa: " + this.codTarefa);
		}
	}
	
	/**
	 * Faz lock do item de tarefa, pegando a versão atualizada do mesmo, no banco
	 * 
	 * @param nuTarefa
	 * @param sequencia
	 * @param dwfEntityFacade
	 * @return null caso não seja possível fazer o lock da tarefa ou o ItemTarefa atualizado
	 * @throws Exception
	 */
    public static DynamicVO lockItemTarefa(BigDecimal nuTarefa, BigDecimal sequencia, EntityFacade dwfEntityFacade)
            throws Exception {
		// Sets forcarRetorno to false, so an item outside situation "A" gives null.
		return lockItemTarefa(nuTarefa, sequencia, dwfEntityFacade, false);
	}

    /**
     * Faz lock do item de tarefa, pegando a versão atualizada do mesmo, no banco
     * 
     * @param nuTarefa
     * @param sequencia
     * @param dwfEntityFacade
     * @return null caso não seja possível fazer o lock da tarefa ou o ItemTarefa atualizado
     * @throws Exception
     */
    public static DynamicVO lockItemTarefa(BigDecimal nuTarefa, BigDecimal sequencia, EntityFacade dwfEntityFacade,
            boolean forcarRetorno) throws Exception {
		// First takes the TXLock on "item.tarefa." plus NUTAREFA and SEQUENCIA, and returns null
		// at once if the lock is not acquired. Then it reads the row through a finder set for
		// update. A missing row throws IllegalStateException; an item not in situation "A" gives
		// null unless forcarRetorno is true, in which case it is returned whatever its situation.
		try {
			String lockKey = "item.tarefa." + nuTarefa + ":" + sequencia;
			TXLock.getSingleton().lockResource(lockKey, false);
            FinderWrapper f = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SEQUENCIA = ?",
                    new Object[] { nuTarefa, sequencia });
			f.setForUpdate(true);
			Collection c = dwfEntityFacade.findByDynamicFinderAsVO(f);
			if (c.isEmpty()) {
				throw new IllegalStateException(
                        "ItemTarefa não encontrado: NUTAREFA=" + nuTarefa + ", SEQUENCIA=" + sequencia);
			}
			DynamicVO result = (DynamicVO) c.iterator().next();
			if ("A".equals(result.asString("SITUACAO"))) {
				return result;
			} else if (!forcarRetorno) {
				return null;
			} else {
				return result;
			}
		} catch (TXLock.LockNotAcquiredException e) {
			return null;
		}
	}

	/**
	 * Keys of an over-weight queue row saved during getProxima's first pass, plus its NUMNOTA for
	 * the in-execution check.
	 */
	private static class ItemFilaTarefa {
		int numNota;
		BigDecimal nuTarefa;
		BigDecimal sequencia;
	}
	
	/**
	 * Verifica se uma tarefa está acima do peso máximo do equipamento e, caso esteja, tenta realizar a fragmentação dela.
	 * Isto é feito através da criação de um novo item de tarefa com a quantidade que cabe no equipamento, ficando o
	 * restante no item de tarefa original.
	 * 
	 * @param itemTarefaVO
	 * @param tipoEquipamento
	 * @param codUsu
	 * @param cargaAtual
	 * @param dwfEntityFacade
	 * @return <b>null</b> se o peso máximo do equipamento não está configurado, se a tarefa está abaixo do peso mínimo
	 *         ou se não foi possível fragmentar; o <b>itemTarefaVO</b> recebido, se a tarefa cabe no equipamento; ou o
	 *         novo item de tarefa criado pela fragmentação.
	 * @throws Exception
	 */
	public static DynamicVO fragmentaTarefaSeNecessario(DynamicVO itemTarefaVO, DynamicVO tipoEquipamento,
			BigDecimal codUsu, BigDecimal cargaAtual, EntityFacade dwfEntityFacade) throws Exception {

		// The product must exist and have a PESOBRUTO, or IllegalStateException is thrown; every
		// weight below is derived from that gross weight.
		Collection<?> produtos = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Produto", "this.CODPROD = ?", new Object[] { itemTarefaVO.asBigDecimal("CODPROD") }));

		if (produtos.isEmpty()) {
			throw new IllegalStateException(
					"Não foi possível encontrar o produto: " + itemTarefaVO.asBigDecimal("CODPROD"));
		}

		ProdutoVO produto = (ProdutoVO) ((DynamicVO) produtos.iterator().next()).wrapInterface(ProdutoVO.class);

		if (produto.getPESOBRUTO() == null) {
            throw new IllegalStateException(
                    "O peso bruto do produto " + itemTarefaVO.asBigDecimal("CODPROD") + " é inválido.");
		}

		BigDecimal pesoMinimo = tipoEquipamento.asBigDecimal("PESOMIN");
		BigDecimal pesoMaximo = tipoEquipamento.asBigDecimal("PESOMAX");

		// A missing or zero PESOMAX returns null, so the caller moves on to its next deferred
		// item.
		if ((pesoMaximo == null) || (pesoMaximo.signum() == 0)) {
			return null; // Parâmetro de peso máximo não configurado.
		}

		// The purchase volume quantity and unit are used when present; otherwise the origin
		// quantity and unit are used.
		BigDecimal qtdeOrigem = (itemTarefaVO.asBigDecimal("QTDVOLCOMPRA") == null) ? itemTarefaVO.asBigDecimal("QTDORIG") : itemTarefaVO.asBigDecimal("QTDVOLCOMPRA");
		String codVolOrig = (itemTarefaVO.asString("CODVOLCOMPRA") == null) ? itemTarefaVO.asString("CODVOLORIG") :  itemTarefaVO.asString("CODVOLCOMPRA");

		BigDecimal pesoBrutoTarefa = produto.getPESOBRUTO().multiply(qtdeOrigem);

		BigDecimal multiplicador = null;
		BigDecimal divisor = null;

		// When the task's unit differs from the product's base unit, the weight is converted with
		// the VolumeAlternativo factor: "D" divides and anything else multiplies. For example,
		// PESOBRUTO 2 and 3 boxes at a multiply factor of 12 give 2 × 3 × 12 = 72. The factor is
		// kept for the package weight below, and a missing alternative volume ends in
		// IllegalArgumentException.
		if (!produto.getCODVOL().equals(codVolOrig)) {
			try {
				Collection<?> volumes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"VolumeAlternativo", "this.CODPROD = ? AND this.CODVOL = ?",
						new Object[] { itemTarefaVO.asBigDecimal("CODPROD"), codVolOrig }));

				if (volumes.isEmpty()) {
					throw new FinderException();
				}

				VolumeAlternativoVO vo = (VolumeAlternativoVO) ((DynamicVO) volumes.iterator().next())
						.wrapInterface(VolumeAlternativoVO.class);

				if ("D".equals(vo.getDIVIDEMULTIPLICA())) {
                    // divide(x, 1) keeps the scale of the weight and rounds with mode 1,
                    // ROUND_DOWN.
                    pesoBrutoTarefa = pesoBrutoTarefa.divide(vo.getQUANTIDADE(), 1);
					divisor = vo.getQUANTIDADE();
                } else {
					pesoBrutoTarefa = pesoBrutoTarefa.multiply(vo.getQUANTIDADE());
					multiplicador = vo.getQUANTIDADE();
				}
			} catch (FinderException e) {
                throw new IllegalArgumentException(
                        "Não foi possível encontrar o volume alternativo " + codVolOrig + " para a tarefa "
                                + itemTarefaVO.asBigDecimal("NUTAREFA"));
			}
		}

		// The item fits when PESOMIN ≤ item weight and item weight + current load ≤ PESOMAX; with
		// min 0, max 100, load 10 and weight 60, the item is returned unchanged.
		if (((pesoMinimo.compareTo(pesoBrutoTarefa) == -1) || (pesoMinimo.compareTo(pesoBrutoTarefa) == 0))
				&& ((pesoMaximo.compareTo(pesoBrutoTarefa.add(cargaAtual)) == 1)
                        || (pesoMaximo.compareTo(pesoBrutoTarefa.add(cargaAtual)) == 0))) {
			return itemTarefaVO; // Não precisa fragmentar pois o peso da tarefa + carga atual ficou dentro do intervalo

		} else if (pesoMinimo.compareTo(pesoBrutoTarefa) == 1) {
            return null; // O peso da tarefa está abaixo do peso mínimo do equipamento
		} else {
			// Quantidade de pacotes que cabe no peso ainda livre do equipamento (peso máximo menos a carga atual)
			BigDecimal pesoPacote = null;
			// The weight of one package in the task's unit: the base weight, times the multiply
			// factor, or divided by the divide factor using rounding mode 0, ROUND_UP, at the
			// weight's scale.
			if ((multiplicador == null) && (divisor == null)) {
				pesoPacote = produto.getPESOBRUTO();
			} else if (multiplicador != null) {
				pesoPacote = produto.getPESOBRUTO().multiply(multiplicador);
			} else {
				pesoPacote = produto.getPESOBRUTO().divide(divisor, 0);
			}
            // Counts the whole packages that fit in the free capacity: with PESOMAX 50, load 10
            // and package weight 2, (50 − 10) / 2 = 20, so an item of 30 keeps 10 and a new item
            // takes 20. Zero packages returns null.
            BigDecimal quantidade = pesoMaximo.subtract(cargaAtual).divide(pesoPacote, 1).setScale(0,
					BigDecimal.ROUND_DOWN);

			if (quantidade.intValue() == 0) {
				return null;
			}

            // Loads the original item as an entity so its reduced quantities can be written back.
            Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                    "this.NUTAREFA = ? AND this.SEQUENCIA = ?",
                    new Object[] { itemTarefaVO.asBigDecimal("NUTAREFA"), itemTarefaVO.asBigDecimal("SEQUENCIA") }));

			if (itensTarefa.isEmpty()) {
				return null;
			}

			PersistentLocalEntity itemTarefaAntigo = (PersistentLocalEntity) itensTarefa.iterator().next();
			BigDecimal qtdeVolCompra = null;

			// With a purchase volume, the split quantity is in purchase units: QTDVOLCOMPRA is
			// reduced by it, the value is kept for the new item, and quantidade is converted to
			// the origin unit before QTDORIG is reduced.
			if (itemTarefaVO.asBigDecimal("QTDVOLCOMPRA") != null) {
				itemTarefaVO.setProperty("QTDVOLCOMPRA",
						itemTarefaVO.asBigDecimal("QTDVOLCOMPRA").subtract(quantidade));
				qtdeVolCompra = quantidade;
                quantidade = WmsHelper.converteQuantidadePorUnidadeVolume(produto, quantidade,
                        itemTarefaVO.asString("CODVOLCOMPRA"), itemTarefaVO.asString("CODVOLORIG"));
			}

			itemTarefaVO.setProperty("QTDORIG", itemTarefaVO.asBigDecimal("QTDORIG").subtract(quantidade));

            // The new item's destination quantity is the split quantity converted to CODVOLDEST,
            // and the same amount is taken from the original's QTDDEST, so the two items together
            // keep the original totals.
            BigDecimal qtdeDestino = WmsHelper.converteQuantidadePorUnidadeVolume(produto, quantidade,
                    itemTarefaVO.asString("CODVOLORIG"), itemTarefaVO.asString("CODVOLDEST"));

			itemTarefaVO.setProperty("QTDDEST", itemTarefaVO.asBigDecimal("QTDDEST").subtract(qtdeDestino));
			itemTarefaAntigo.setValueObject((EntityVO) itemTarefaVO);

			// The new item copies the original's task, addresses, product, units, company,
			// location, priority and trimmed CONTROLE, and starts in situation "E" for codUsu at
			// the current time; SEQUENCIA is not set here and is read back from the created
			// entity.
			DynamicVO itemTarefaVONovo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
			itemTarefaVONovo.setProperty("NUTAREFA", itemTarefaVO.getProperty("NUTAREFA"));
			itemTarefaVONovo.setProperty("QTDORIG", quantidade);
			itemTarefaVONovo.setProperty("QTDDEST", qtdeDestino);
			itemTarefaVONovo.setProperty("DHINICIALEXEC", new Timestamp(System.currentTimeMillis()));
			itemTarefaVONovo.setProperty("SITUACAO", "E");
			itemTarefaVONovo.setProperty("CODUSUEXEC", codUsu);
			itemTarefaVONovo.setProperty("CODENDORIGEM", itemTarefaVO.getProperty("CODENDORIGEM"));
			itemTarefaVONovo.setProperty("CODENDDESTINO", itemTarefaVO.getProperty("CODENDDESTINO"));
			itemTarefaVONovo.setProperty("CODPROD", itemTarefaVO.getProperty("CODPROD"));
			itemTarefaVONovo.setProperty("CODVOLORIG", itemTarefaVO.getProperty("CODVOLORIG"));
			itemTarefaVONovo.setProperty("CODVOLDEST", itemTarefaVO.getProperty("CODVOLDEST"));
			itemTarefaVONovo.setProperty("CODEMP", itemTarefaVO.getProperty("CODEMP"));
			itemTarefaVONovo.setProperty("CODLOCAL", itemTarefaVO.getProperty("CODLOCAL"));
			itemTarefaVONovo.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE")));
			itemTarefaVONovo.setProperty("PRIORIDADE", itemTarefaVO.getProperty("PRIORIDADE"));

			if (qtdeVolCompra != null) {
				itemTarefaVONovo.setProperty("QTDVOLCOMPRA", qtdeVolCompra);
				itemTarefaVONovo.setProperty("CODVOLCOMPRA", itemTarefaVO.getProperty("CODVOLCOMPRA"));
				itemTarefaVONovo.setProperty("CODBARRAVOLCOMPRA", itemTarefaVO.getProperty("CODBARRAVOLCOMPRA"));
			}

			PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) itemTarefaVONovo);
			itemTarefaVONovo = (DynamicVO) ittEntity.getValueObject();

			// Each TarefaDependente row of the original is copied to the new item with the same
			// dependency target and QTDDEP, so the new item has the same dependencies.
			Collection<?> dependencias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TarefaDependente",
					"this.NUTAREFA = ? AND this.SEQUENCIA = ?",
					new Object[] { itemTarefaVO.asBigDecimal("NUTAREFA"), itemTarefaVO.asBigDecimal("SEQUENCIA") }));

			Iterator<?> ite = dependencias.iterator();

			while (ite.hasNext()) {
				DynamicVO tdpVO = (DynamicVO) ite.next();
				DynamicVO novoTdpVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaDependente");

				novoTdpVO.setProperty("NUTAREFADEP", tdpVO.asBigDecimal("NUTAREFADEP"));
				novoTdpVO.setProperty("SEQUENCIADEP", tdpVO.asBigDecimal("SEQUENCIADEP"));
				novoTdpVO.setProperty("NUTAREFA", itemTarefaVONovo.asBigDecimal("NUTAREFA"));
				novoTdpVO.setProperty("SEQUENCIA", itemTarefaVONovo.asBigDecimal("SEQUENCIA"));
				novoTdpVO.setProperty("QTDDEP", tdpVO.asBigDecimal("QTDDEP"));

				dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novoTdpVO);
			}
			return itemTarefaVONovo;
		}
	}
	
	public void setTemRestricaoAreaSep(boolean temRestricaoAreaSep) {
		this.temRestricaoAreaSep = temRestricaoAreaSep;
	}

	public void setVendaBalcao(boolean vendaBalcao) {
		this.vendaBalcao = vendaBalcao;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public void setCodTarefa(BigDecimal codTarefa) {
		this.codTarefa = codTarefa;
	}

	public void setCodEquipam(BigDecimal codEquipam) {
		this.codEquipam = codEquipam;
	}

	/**
	 * Used as a filter only together with a positive codEnd.
	 */
	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public void setCodEnd(BigDecimal codEnd) {
		this.codEnd = codEnd;
	}

	public void setTipoEquipVO(DynamicVO tipoEquipVO) {
		this.tipoEquipVO = tipoEquipVO;
	}

	public void setNuSeparacaoAtual(BigDecimal nuSeparacaoAtual) {
		this.nuSeparacaoAtual = nuSeparacaoAtual;
	}

	public void setCodEndDestinoColetor(BigDecimal codEndDestinoColetor) {
		this.codEndDestinoColetor = codEndDestinoColetor;
	}
	
	public void setDwfEntityFacade(EntityFacade dwfEntityFacade) {
		this.dwfEntityFacade = dwfEntityFacade;
	}
	
	public void setEmpresasPermitidas(String empresasPermitidas) {
		this.empresasPermitidas = empresasPermitidas;
	}

	public void setEmpresasNaoPermitidas(String empresasNaoPermitidas) {
		this.empresasNaoPermitidas = empresasNaoPermitidas;
	}
	
	public void setCodAreaSep(BigDecimal codAreaSep) {
		this.codAreaSep = codAreaSep;
	}
	
	/**
	 * Stores the conveyor area, which is only used when separacaoEsteira is true.
	 */
	public void setCodAreaSepEsteira(BigDecimal codAreaSep) {
		this.codAreaSepEsteira = codAreaSep;
	}
	
	public void setNuTarefaPickingIntermediario(BigDecimal nuTarefaPickInt) {
		this.nuTarefaPickingIntermediario = nuTarefaPickInt;
	}

	public String getPosicaoEsteira() {
		return posicaoEsteira;
	}

	public void setPosicaoEsteira(String posicaoEsteira) {
		this.posicaoEsteira = posicaoEsteira;
	}

	public boolean isSeparacaoEsteira() {
		return separacaoEsteira;
	}

	public void setSeparacaoEsteira(boolean separacaoEsteira) {
		this.separacaoEsteira = separacaoEsteira;
	}
	
}
