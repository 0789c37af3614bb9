package de.ixsavel.stb.services.iec61850;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import de.ixsavel.stb.api.SystemInformation;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.events.LogicalDeviceChangedEvent;
import de.ixsavel.stb.services.FlowControlService;
import de.ixsavel.stb.services.LogicalDeviceService;
import de.ixsavel.stb.services.SystemInfoService;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.NotFoundException;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.BdaVisibleString;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.FcModelNode;
import org.openmuc.openiec61850.ModelNode;
import org.openmuc.openiec61850.ServerEventListener;
import org.openmuc.openiec61850.ServerModel;
import org.openmuc.openiec61850.ServerSap;
import org.openmuc.openiec61850.ServiceError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class starts an IEC 61850 server and listens to change events in the system.
 * The service updates the state of the logical devices whenever they change and processes requests
 * to change a logical device.
 */
public class Iec61850Server extends AbstractExecutionThreadService {

  private static final LogbookLogger systemLogger = LogbookLoggerFactory.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.CONTROL);
  private static final Logger logger = LoggerFactory.getLogger(Iec61850Server.class);

  private final LogicalDeviceService logicalDeviceService;
  private final FlowControlService flowControlService;
  private final ApplicationConfig applicationConfig;
  private final SystemInfoService systemInfoService;

  private ServerSap serverSap;
  private ServerModel serverModel;

  /**
   * This is the only mapped logical device. It stays null until startUp has run.
   */
  private DeviceMapper device1;

  /**
   * The thread that runs run, which joins it until it is interrupted.
   */
  private volatile Thread thread;

  /**
   * Constructs a new IEC 61850 server. The port and the model are taken from the
   * {@link ApplicationConfig} when the service starts up.
   *
   * @param logicalDeviceService the {@link LogicalDeviceService}
   */
  public Iec61850Server(final LogicalDeviceService logicalDeviceService,
                        final FlowControlService flowControlService,
                        final ApplicationConfig applicationConfig,
                        final SystemInfoService systemInfoService) {
    this.logicalDeviceService = logicalDeviceService;
    this.flowControlService = flowControlService;
    this.applicationConfig = applicationConfig;
    this.systemInfoService = systemInfoService;
  }

  /**
   * Triggered when the logical device changed.
   * Updates all clients that are listening to the value that changed.
   *
   * @param logicalDeviceChangedEvent the {@link LogicalDeviceChangedEvent}
   */
  @Subscribe
  void handleDeviceChanged(LogicalDeviceChangedEvent logicalDeviceChangedEvent) {
    // Change events that arrive before startUp has created the mapper are dropped; run publishes
    // the device's value once the server starts.
    if (device1 != null) {
      serverSap.setValues(device1.updateDevice(logicalDeviceService));
    }
  }

  /**
   * Creates the {@link #serverSap} to listen for connections.
   */
  @Override
  protected void startUp() throws Exception {
    // Only the first access point in the SCL file is served; any further ones are ignored.
    List<ServerSap> serverSaps = ServerSap.getSapsFromSclFile(applicationConfig.iecIcdFilePath());
    this.serverSap = serverSaps.get(0);
    serverSap.setPort(applicationConfig.iecServerPort());
    // Attributes taken from this model are changed locally. They reach clients only when passed to
    // serverSap.setValues, as handleDeviceChanged and initializeSystemInformation do.
    this.serverModel = serverSap.getModelCopy();
    this.device1 = new DeviceMapper("Kanal01", "FNNSTBCLS1/GGIO0.ISCSO", serverModel);
  }

  @Override
  protected void shutDown() throws Exception {
    serverSap.stop();
  }

  /**
   * Interrupting the service thread ends run; shutDown then stops the SAP. A stopped SAP does not
   * call serverStoppedListening.
   */
  @Override
  protected void triggerShutdown() {
    thread.interrupt();
  }

  /**
   * Debug helper that logs the reference and functional constraint of every node below modelNode.
   * A node whose children are null ends the recursion. The cast assumes every child is an
   * FcModelNode.
   */
  private static void getDataRecursive(ModelNode modelNode) throws ServiceError, IOException {
    if (modelNode.getChildren() == null) {
      return;
    }

    for (ModelNode childNode : modelNode) {
      FcModelNode fcChildNode = (FcModelNode) childNode;
      logger.debug("{}:{}", fcChildNode.getReference(), fcChildNode.getFc());
      getDataRecursive(childNode);
    }
  }

  /**
   * Logs every logical device and logical node in the model at debug level, then walks all data
   * below each node.
   */
  private void getAllBdas() throws ServiceError, IOException {
    for (ModelNode ld : serverModel) {
      logger.debug("{}", ld.getReference());
      for (ModelNode ln : ld) {
        logger.debug("{}", ln.getReference());
        getDataRecursive(ln);
      }
    }
  }

  /**
   * Starts this service to accept and serve new client connections.
   */
  @Override
  protected void run() throws Exception {
    // The listener callbacks do not run on this thread, so the service thread is captured here.
    // Joining the current thread blocks until it is interrupted. The interrupt in
    // serverStoppedListening ends run() with an InterruptedException.
    thread = Thread.currentThread();
    // Runs before startListening, so the serial number and versions are in the model before the
    // first client connects.
    initializeSystemInformation();
    // The device's value is published once here, for its change events before startUp.
    try {
      serverSap.setValues(device1.updateDevice(logicalDeviceService));
    } catch (NotFoundException e) {
      logger.info("The logical device Kanal01 is not configured yet");
    }
    serverSap.startListening(new ServerEventListener() {
      @Override
      public List<ServiceError> write(List<BasicDataAttribute> bdas) {
        // Every write is routed to device1. The server takes null as "all written"; otherwise one
        // ServiceError per written attribute, in the order written.
        List<ServiceError> errors = bdas.stream().map(bda -> device1.updateDevice(bda, logicalDeviceService)).collect(Collectors.toList());
        return errors.stream().allMatch(error -> error.getErrorCode() == ServiceError.NO_ERROR) ? null : errors;
      }
      
      @Override
      public void serverStoppedListening(ServerSap serverSap) {
        logger.debug("The SAP stopped listening");
        thread.interrupt();
      }
    });
    thread.join();
  }

  /**
   * Sets values of the model regarding system information.
   */
  private void initializeSystemInformation() {
    SystemInformation systemInformation = systemInfoService.getSystemInformation();

    // The casts assume the ICD model holds these DC attributes as visible strings.
    BdaVisibleString hwRev = (BdaVisibleString) serverModel.findModelNode("FNNSTBSTB/LPHD0.PhyNam.hwRev", Fc.DC);
    BdaVisibleString serNum = (BdaVisibleString) serverModel.findModelNode("FNNSTBSTB/LPHD0.PhyNam.serNum", Fc.DC);

    serNum.setValue(systemInformation.getSerialNo());
    hwRev.setValue(systemInformation.getHwVersion());

    // The values were set in the local model and are published to clients only here.
    serverSap.setValues(Arrays.asList(serNum, hwRev));

    // set swRev for all supported logical nodes
    serverSap.setValues(
        Stream.of("FNNSTBSTB/LLN0.NamPlt.swRev",
                  "FNNSTBCLS1/LLN0.NamPlt.swRev",
                  "FNNSTBCLS1/GGIO0.NamPlt.swRev")
            .map(objectReference -> {
              BdaVisibleString swRev = (BdaVisibleString) serverModel.findModelNode(objectReference, Fc.DC);
              // All three nodes receive the same firmware version string.
              swRev.setValue(systemInformation.getFwVersion().toString());
              return swRev;
            })
            .collect(Collectors.toList())
    );
  }

}
