/*
 * Launches the server process: it routes java.util.logging into SLF4J, reads the configuration,
 * builds and sets up the JAX-RS application, then hands the application's services plus an HTTP
 * server service to a Guava ServiceManager. The order is fixed: setup must finish before
 * servicesToManage is asked for the services, and started is called only once every service is
 * healthy. A shutdown hook stops the same ServiceManager when the JVM exits. After startup, the
 * main thread blocks forever so the process stays alive.
 */
package de.ixsavel.stb.application;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;

import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.application.setup.StbApplication;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.configuration.ConfigLoader;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;

import io.netty.channel.Channel;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigFactory;
import org.glassfish.jersey.netty.httpserver.NettyHttpContainerProvider;
import org.glassfish.jersey.simple.SimpleContainerFactory;
import org.glassfish.jersey.simple.SimpleServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class StbApplicationStarter {

	private static final Logger logger = LoggerFactory.getLogger(StbApplicationStarter.class);

	public static void main(final String[] args) {
		// Removing the root handlers before installing the bridge stops JUL records from being
		// printed twice, once by the JUL console handler and once through SLF4J.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();

		// The extra loader is registered only at trace level, and before the configuration
		// instance is first fetched.
		if (logger.isTraceEnabled()) {
			ConfigFactory.registerLoader(new ConfigLoader());
		}
		final ApplicationConfig cfg = ApplicationConfig.instance();

		if (logger.isDebugEnabled()) {
			logConfiguration(cfg);
		}

		final URI baseURI = cfg.baseURI();
		logger.info("Will start the server on {}", baseURI);
		final Instant start = Instant.now();
		logger.info("Start at {}", start);
		try {
			// setup fills the fields that servicesToManage reads below, so it has to run first.
			final StbApplication application = new StbApplication();
			application.setup();
			final LogbookLogger systemLogger = LogbookLoggerFactory
					.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.APPLICATION);


			// Each anonymous service creates its server in startUp and closes it in shutDown, so
			// the server exists only while the ServiceManager has the service running.
			AbstractIdleService serverService = new AbstractIdleService() {
				private Channel server;

				@Override
				protected String serviceName() {
					return "HttpServerService";
				}

				@Override
				protected void startUp() throws Exception {
					logger.info("Starting the HTTP-Server");
					server = NettyHttpContainerProvider.createServer(baseURI, application, null, false);
					logger.info("The HTTP-Server is running");
				}

				@Override
				protected void shutDown() throws Exception {
					server.close();
				}
			};

			AbstractIdleService serverServiceSimple = new AbstractIdleService() {

				private SimpleServer server;

				@Override
				protected String serviceName() {
					return "HttpServerServiceSimple";
				}

				@Override
				protected void startUp() throws Exception {
					logger.info("Starting the HTTP-Server");
					server = SimpleContainerFactory.create(baseURI, application);
					logger.info("The HTTP-Server is running");
				}

				@Override
				protected void shutDown() throws Exception {
					server.close();
				}
			};

			// The managed set combines the application's services with the Simple-container HTTP
			// server, so one ServiceManager starts and stops all of them together.
			final Set<Service> services = new HashSet<>(application.servicesToManage());
			services.add(serverServiceSimple);

			final ServiceManager serviceManager = new ServiceManager(services);
			// The hook waits at most one second for the services to stop. A timeout is only
			// logged, so JVM exit is not held up.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				systemLogger.info(LogbookLogger.EventType.START, LogOutcome.S,
									"Shut down");
				logger.info("Server shutdown");
				serviceManager.stopAsync();
				try {
					logger.debug("Await stopping all services");
					serviceManager.awaitStopped(1, TimeUnit.SECONDS);
				} catch (TimeoutException e) {
					logger.info("Timeout while waiting for the services to stop. {}",
							 e.getMessage());
					logger.trace("", e);
				}
			}));

			// startAsync starts every service at once. awaitHealthy blocks for up to 5 minutes and
			// throws TimeoutException on expiry, or IllegalStateException if a service fails; both
			// are caught at the end of main.
			serviceManager.startAsync();
			logger.debug("Wait for all services to start up");
			serviceManager.awaitHealthy(5, TimeUnit.MINUTES);
			logger.debug("All services are up");
			final Instant stop = Instant.now();
			// started runs only after all services are healthy, which releases the LED lock that
			// setup took.
			application.started();


			logger.info("Server started at {}", stop);
			logger.info("Start duration {}", Duration.between(start, stop));

			// startupTimes maps each service to its start time in milliseconds, so each service
			// gets one log line.
			for (final Iterator<Service> iterator = serviceManager.startupTimes().keySet()
					.iterator(); iterator.hasNext();) {
				final Service service = iterator.next();
				logger.info("Start for service {}: {} ms", service, serviceManager.startupTimes().get(service));
			}
			systemLogger.info(LogbookLogger.EventType.START, LogOutcome.S,
					"Start duration {}", Duration.between(start, stop));
			// Joining the current thread never returns unless the thread is interrupted, which
			// keeps main alive while the services run on their own threads.
			Thread.currentThread().join();

		} catch (final IllegalStateException | TimeoutException | InterruptedException ex) {
			logger.error("Error in application startup", ex);
		}
	}

	/**
	 * Invokes every public ApplicationConfig method that carries a Config.Key annotation, in name
	 * order, and logs the key with its value. A method that throws is logged, and the loop moves
	 * on; key is non-null in the catch because invoke runs only after the null check.
	 */
	private static void logConfiguration(ApplicationConfig cfg) {
		logger.debug("Configuration is:");
		List<Method> methods = Arrays.stream(ApplicationConfig.class.getMethods())
				.sorted((o1, o2) -> o1.getName().compareTo(o2.getName())).collect(
						Collectors.toList());
		for (Method method : methods) {
			Config.Key key = method.getAnnotation(Config.Key.class);
			try {
				if (key != null) {
					Object result = method.invoke(cfg);
					logger.debug("{}:{}", key.value(), result);
				}
			} catch (Exception e) {
				logger.debug("{}: Error: {}", key.value(), e);
			}
		}
		// This logs at info level, but it is reached only when debug logging is on.
		logger.info("Timezone is {}", ZoneId.systemDefault());
	}

}
