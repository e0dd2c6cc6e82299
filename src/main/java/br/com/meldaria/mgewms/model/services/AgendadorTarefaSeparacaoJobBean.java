/*
 * Creates separation tasks on a schedule, and only when the parameter
 * wms.utiliza.nova.busca.tarefa is on. A negative interval parameter runs the job only when
 * DHULTSEP in DH_ULT_SEP is later than the timestamp kept in AgendadorSync. Any other value runs
 * it once the configured number of minutes, five when zero, has passed since the last run. The
 * work is a call to STP_ADD_TAREFA_TGWFSEP under FilaTarefas' write lock. The run time is then
 * stored in the shared AgendadorSync instance, which throttles later calls.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgewms.model.helpper.FilaTarefas;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

public abstract class AgendadorTarefaSeparacaoJobBean implements SessionBean {

    public String getScheduleConfig() throws Exception {
	// Returns "&20000", so the interval and change checks below are evaluated on every such call.
	return "&" + (20000);
    }

    /**
     * Job automatico que gera as tarefas de separacao, por intervalo de tempo
     * ou, com intervalo negativo, quando ha novas separacoes a consolidar.
     */
    public void onSchedule() throws Exception {
	if (MGECoreParameter.getParameterAsBoolean("wms.utiliza.nova.busca.tarefa")) {
	    // A missing parameter counts as zero through getValueOrZero, which selects the five-minute
	    // default below.
	    BigDecimal intervaloExecucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.intervalo.agendador.tarefas.separacao"));
	    final AgendadorSync agendadorSync = AgendadorSync.getInstance();

	    if (intervaloExecucao.intValue() < 0) {
		boolean consolidarSeparacoes = false;
		JdbcWrapper jdbc = null;
		try {
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfEntityFacade.getJdbcWrapper();
		    jdbc.openSession();

		    final NativeSql sqlTemSepConsolidar = new NativeSql(jdbc);
		    sqlTemSepConsolidar.appendSql("SELECT DHULTSEP FROM DH_ULT_SEP");
		    ResultSet rset = sqlTemSepConsolidar.executeQuery();
		    Timestamp dtUltSep = null;
		    if (rset.next()) {
			dtUltSep = rset.getTimestamp("DHULTSEP");
		    }

		    // Only the first row is read. For example, with nothing remembered and DHULTSEP at
		    // 10:00, the job runs and remembers 10:00; a later call that still sees 10:00 returns
		    // without running.
		    if (dtUltSep != null && (agendadorSync.ultimaSeparacaoEnviada == null || agendadorSync.ultimaSeparacaoEnviada.getTime() < dtUltSep.getTime())) {
			consolidarSeparacoes = true;
			agendadorSync.ultimaSeparacaoEnviada = dtUltSep;
		    }
		} finally {
		    JdbcWrapper.closeSession(jdbc);
		}

		if (!consolidarSeparacoes) {
		    return;
		}
	    } else {
		if (intervaloExecucao.intValue() == 0) {
		    /*
		     * Não havendo parâmetro definido, o intervalo padrão para execução do agendador de tarefas passará a ser de 5min.
		     */
		    intervaloExecucao = BigDecimal.valueOf(5);
		}

		// For example, with an interval of 5 and a last run at 10:00, a call at 10:03 gives 3,
		// which is below 5, so it returns; a call at 10:05 gives 5 and runs.
		if (agendadorSync.ultimaExecucao != null && TimeUtils.getDifferenceInMinutes(new Timestamp(System.currentTimeMillis()), agendadorSync.ultimaExecucao) < intervaloExecucao.intValue()) {
		    return;
		}
	    }

	    try {
		FilaTarefas.execWithWriteLock(new Runnable() {

		    @Override
		    public void run() {
			JdbcWrapper jdbc = null;
			try {
			    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			    jdbc = dwfEntityFacade.getJdbcWrapper();
			    jdbc.openSession();
			    // Any failure is wrapped in IllegalStateException so it can leave Runnable.run;
			    // the outer catch then rethrows it through MGEModelException.throwMe.
			    CallableStatement cstmt = jdbc.getConnection().prepareCall("{call STP_ADD_TAREFA_TGWFSEP}");
			    cstmt.execute();
			    cstmt.close();
			} catch (Exception e) {
			    throw new IllegalStateException(e);
			} finally {
			    JdbcWrapper.closeSession(jdbc);
			}
		    }
		});
	    } catch (Exception e) {
		MGEModelException.throwMe(e);
	    }

	    // Registra a execucao para que o intervalo configurado seja respeitado
	    agendadorSync.ultimaExecucao = new Timestamp(System.currentTimeMillis());
	}
    }

    /**
     * A lazily created single instance keeps both timestamps between calls. executarAgora clears
     * ultimaExecucao, so the next call in timed mode runs without waiting.
     */
    public static class AgendadorSync {
	private static AgendadorSync instance;
	private Timestamp ultimaExecucao;
	private Timestamp ultimaSeparacaoEnviada;

	private AgendadorSync() {
	}

	public static AgendadorSync getInstance() {
	    if (instance == null) {
		instance = new AgendadorSync();
	    }
	    return instance;
	}

	public synchronized void executarAgora() {
	    this.ultimaExecucao = null;
	}
    }
}
