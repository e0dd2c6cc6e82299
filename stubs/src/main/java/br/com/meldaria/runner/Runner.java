// Runner: does the host's part from the command line: serve (database, scheduler, Jetty), call (one service request), job (one scheduled run), load (an SQL data file).
package br.com.meldaria.runner;

import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ejb.SessionBean;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

public final class Runner {
    private static final String[] JOBS = {"AgendadorImpressaoEtiquetas", "AgendadorReabastecimento",
            "AgendadorTarefaSeparacao", "AgendadorTarefasArmazenagem"};

    private Runner() {
    }

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Throwable {
        String form = args.length > 0 ? args[0] : "serve";
        Database.applySchemaIfAbsent();
        switch (form) {
            case "serve":
                serve(args.length > 1 ? Integer.parseInt(args[1]) : 8080).join();
                return;
            case "call":
                String body = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
                System.out.println(ServiceDispatcher.call(args[1], body, args.length > 3 ? new BigDecimal(args[3]) : defaultUser()));
                break;
            case "job":
                String name = args[1].contains(".") ? args[1] : ServiceDispatcher.SERVICES + args[1];
                // The rollback flag made here is never read, so a setRollbackOnly call during this
                // run does not stop runJob from committing. An EJB container with
                // container-managed transactions would roll the transaction back instead.
                runJob(ServiceDispatcher.create(Class.forName(name.replaceAll("JobBean$", "JobSession")), new boolean[1]));
                break;
            case "load":
                Database.begin();
                try (Reader sql = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
                    Database.runScript(sql);
                    Database.end(true);
                } catch (Exception e) {
                    Database.end(false);
                    throw e;
                }
                break;
            default:
                System.err.println("usage: Runner serve [port] | call <serviceName> <requestFile> [codUsu] | job <JobBean or Session class> | load <file.sql>");
                System.exit(2);
        }
        System.exit(0);
    }

    /** The user of calls without a login and of the jobs: system property mgewms.user (a TSIUSU CODUSU), default 0. */
    static BigDecimal defaultUser() {
        return new BigDecimal(System.getProperty("mgewms.user", "0"));
    }

    /** Starts Jetty on localhost:port (0: any free port), sets skw.server.port and starts the scheduler. */
    public static Server serve(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder servlet = new ServletHolder(new ServiceServlet(context.getSessionHandler()));
        context.addServlet(servlet, "/mgewms/service.sbr");
        context.addServlet(servlet, "/mge/dwr/exec/DWRController.execute.dwr");
        server.setHandler(context);
        server.start();
        System.setProperty("skw.server.port", String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort()));
        ScheduledExecutorService scheduler = schedule();
        // The jobs stop with the server.
        server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStopping(LifeCycle event) {
                scheduler.shutdownNow();
            }
        });
        System.out.println("mgewms runner on http://localhost:" + System.getProperty("skw.server.port"));
        return server;
    }

    /** Runs each Agendador*JobSession on the period its getScheduleConfig gives ("&<ms>"). */
    private static ScheduledExecutorService schedule() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        for (String job : JOBS) {
            Class<?> session = Class.forName(ServiceDispatcher.SERVICES + job + "JobSession");
            // The bean's rollback flag is likewise never read, so each scheduled run commits even
            // after the job calls setRollbackOnly. An EJB container with container-managed
            // transactions would roll that run back instead.
            SessionBean bean = ServiceDispatcher.create(session, new boolean[1]);
            long period = Long.parseLong(((String) session.getMethod("getScheduleConfig").invoke(bean)).substring(1));
            scheduler.scheduleWithFixedDelay(() -> {
                try {
                    runJob(bean);
                } catch (Throwable t) {
                    System.err.println(session.getSimpleName() + ": " + t);
                }
            }, period, period, TimeUnit.MILLISECONDS);
        }
        return scheduler;
    }

    /** One onSchedule run as the default user, in one transaction (rolled back when it throws) but for its execWithTX blocks, which commit on their own. */
    static void runJob(SessionBean bean) throws Throwable {
        Database.beginJob();
        boolean ended = false;
        AuthenticationInfo auth = null;
        try {
            auth = ServiceDispatcher.user(defaultUser());
            auth.makeCurrent();
            ServiceDispatcher.invoke(bean, bean.getClass().getMethod("onSchedule"));
            ended = true;
            Database.end(true);
        } catch (Throwable t) {
            if (!ended) {
                Database.end(false);
            }
            throw t;
        } finally {
            if (auth != null) {
                AuthenticationInfo.unregistry();
            }
        }
    }
}
