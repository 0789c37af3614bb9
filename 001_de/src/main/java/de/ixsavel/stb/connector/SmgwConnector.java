/*
 * Guava idle service that keeps one client per communication profile, keyed by profile name. At
 * start-up it opens clients for HKS3, HKS3_NTP and TLS profiles. After that, event-bus subscribers
 * start, restart or shut down clients as profiles are saved or deleted, create update clients on
 * update requests, and stop them when the update completes. Connection events drive the TLS LED,
 * which is on while any control-channel client is connected and blinks otherwise.
 */
package de.ixsavel.stb.connector;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import de.ixsavel.stb.api.CommunicationProfile;
import de.ixsavel.stb.api.PurposeType;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.SmgwCommunicationEvent;
import de.ixsavel.stb.events.profile.CommunicationProfileEvent;
import de.ixsavel.stb.events.update.UpdateCompleteEvent;
import de.ixsavel.stb.events.update.UpdateRequestEvent;
import de.ixsavel.stb.events.update.UpdateResponseEvent;
import de.ixsavel.stb.services.CertificateManager;
import de.ixsavel.stb.services.CommunicationProfileService;
import de.ixsavel.stb.services.LedService;

import io.netty.util.concurrent.Future;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmgwConnector extends AbstractIdleService implements SmgwConnectorInfo {

  private static final Logger logger = LoggerFactory.getLogger(SmgwConnector.class);
  private CertificateManager certificateManager;
  private CommunicationProfileService communicationProfileService;
  private ApplicationConfig applicationConfig;
  private EventBus eventBus;
  private LedService ledService;
  /**
   * Keyed by profile name. Starting a client under an existing name replaces the entry. Written
   * from network threads, e.g. when a client has shut down, and read on the event bus.
   */
  private Map<String, SmgwClientBase> clients = new ConcurrentHashMap<>();

  /**
   * Starts the LED blinking, the not-connected display, until a connection event re-evaluates it.
   */
  public SmgwConnector(CertificateManager certificateManager, CommunicationProfileService communicationProfileService,
      ApplicationConfig applicationConfig, EventBus eventBus, LedService ledService) {
    this.certificateManager = certificateManager;
    this.communicationProfileService = communicationProfileService;
    this.applicationConfig = applicationConfig;
    this.eventBus = eventBus;
    this.ledService = ledService;
    this.ledService.blink(applicationConfig.ledTls());
  }

  @Subscribe
  public void handleSmgwCommunicationEvent(SmgwCommunicationEvent event) {
    logger.debug("{}", event);
    if (this.isConnected()) {
      ledService.on(applicationConfig.ledTls());
    } else {
      ledService.blink(applicationConfig.ledTls());
    }
  }

  @Subscribe
  public void handleCommunicationProfileEvent(CommunicationProfileEvent event) {
    logger.debug("{}", event);
    if (event.getType() == EventType.DELETED) {
      if (clients.containsKey(event.getName())) {
        SmgwClientBase client = clients.get(event.getName());
        client.shutDown().addListener(future -> logger.info("Shut down complete {}", clients.keySet()));
      }
    } else if (event.getType() == EventType.SAVED) {
      if (clients.containsKey(event.getName())) {
        SmgwClientBase client = clients.get(event.getName());
        client.shutDown().addListener(future -> startNewClient(event.getName()));
      } else {
        startNewClient(event.getName());
      }
    }
  }

  @Subscribe
  public void handleUpdateDownloadEvent(UpdateRequestEvent event) {
    try {
      logger.info("Got a update download event {}", event);
      CommunicationProfile profile = communicationProfileService.getProfile(event.getCommProfile());
      if (profile.getPurpose() == PurposeType.HKS3_UPDATE) {
        SmgwUpdateClient client = new SmgwUpdateClient(event, eventBus, profile, certificateManager, applicationConfig);
        client.run();
        clients.put(profile.getName(), client);
      } else if (profile.getPurpose() == PurposeType.UPDATE) {
        UpdateClient client = new UpdateClient(event, eventBus, profile, certificateManager, applicationConfig);
        client.run();
        clients.put(profile.getName(), client);
      }
    } catch (Exception e) {
      eventBus.post(new UpdateResponseEvent(event.getUpdateProfile(), EventType.ERROR));
      logger.error("There was an error creating the client for the update profile {} using the communication profile {}", event.getUpdateProfile(), event.getCommProfile(), e);
    }
  }

  @Subscribe
  public void handleUpdateCompleteEvent(UpdateCompleteEvent event) {
    logger.info("Got a update complete event {}", event);
    if (clients.containsKey(event.getCommProfile())) {
      logger.info("Shut down the update connection {}", event.getCommProfile());
      clients.get(event.getCommProfile()).shutDown();
    }
  }

  /**
   * Only HKS3, HKS3_NTP and TLS have handler factories, and a profile with any other purpose is
   * skipped without a log. TLS gets a TlsClient; the others get an SmgwClient that is flagged as
   * control channel only for HKS3. For example, an HKS3_NTP profile yields an SmgwClient with
   * isControlChannel false and an NtpServerHandler factory. Errors are logged, not rethrown.
   */
  private void startNewClient(String profileName) {
    Map<PurposeType, ChannelHandlerFactory> channelHandlerFactories = ImmutableMap.of(
        PurposeType.HKS3, () -> new StbConnectHandler(applicationConfig.serverHost(), applicationConfig.serverPort()),
        PurposeType.HKS3_NTP, () -> new NtpServerHandler(applicationConfig.ntpHost(), applicationConfig.ntpPort()),
        PurposeType.TLS, () -> new StbConnectHandler(applicationConfig.serverHost(), applicationConfig.serverPort())
    );
    try {
      CommunicationProfile profile = communicationProfileService.getProfile(profileName);
      if (channelHandlerFactories.containsKey(profile.getPurpose())) {
        SmgwClientBase client;
        if (profile.getPurpose() == PurposeType.TLS) {
          client = new TlsClient(eventBus, profile, certificateManager, applicationConfig, channelHandlerFactories.get(profile.getPurpose()));
        } else {
          boolean isControlChannel = profile.getPurpose() == PurposeType.HKS3;
          client = new SmgwClient(eventBus, profile, certificateManager, applicationConfig, isControlChannel,
              channelHandlerFactories.get(profile.getPurpose()));
        }
        client.run();
        clients.put(profileName, client);
      }
    } catch (Exception e) {
      logger.error("There was an error starting a new client for the  profile {}", profileName, e);
    }
  }


  @Override
  protected void startUp() throws Exception {
    logger.info("Starting the Connector service");
    // Filters on the same three purposes as the factory map in startNewClient; clients are started
    // one after another.
    communicationProfileService.listProfiles().stream()
        .filter(communicationProfile -> communicationProfile.getPurpose() == PurposeType.HKS3 || communicationProfile.getPurpose() == PurposeType.HKS3_NTP || communicationProfile.getPurpose() == PurposeType.TLS)
        .map(CommunicationProfile::getName)
        .forEach(this::startNewClient);
    logger.debug("Startup complete");
  }

  @Override
  protected void shutDown() {
    logger.info("Stopping the Connector service");
    // The stream is lazy, so each client is shut down and awaited before the next one is asked to
    // stop.
    clients.values().stream().map(SmgwClientBase::shutDown).forEach(Future::awaitUninterruptibly);
  }

  @Override
  public boolean isConnected() {
    return clients.values().stream().filter(SmgwClientBase::isControlChannel).anyMatch(SmgwClientBase::isConnected);
  }
}
