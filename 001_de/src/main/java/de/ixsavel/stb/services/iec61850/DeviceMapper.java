package de.ixsavel.stb.services.iec61850;

import com.google.common.collect.ImmutableList;

import de.ixsavel.stb.services.LogicalDeviceService;

import java.util.List;

import org.openmuc.openiec61850.BasicDataAttribute;
import org.openmuc.openiec61850.BdaInt32;
import org.openmuc.openiec61850.BdaTimestamp;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.FcModelNode;
import org.openmuc.openiec61850.ServerModel;
import org.openmuc.openiec61850.ServiceError;

/**
 * Maps a logical device of the system to a logical node of the IEC 61850 server model.
 * Status values are read from the ST node and control requests are taken from the CO node.
 */
public class DeviceMapper {
  private String               deviceName;
  private String               lnName;
  private ServerModel          serverModel;
  private FcModelNode          deviceNodeST;
  private FcModelNode          deviceNodeCO;
  
  
  public DeviceMapper(final String deviceName, final String lnName, final ServerModel serverModel) {
    this.deviceName = deviceName;
    this.lnName = lnName;
    this.serverModel = serverModel;
    // The ST and CO views of the same logical node are looked up once here. Both updateDevice
    // methods read their children from these cached nodes.
    this.deviceNodeST = (FcModelNode) serverModel.findModelNode(lnName, Fc.ST);
    this.deviceNodeCO = (FcModelNode) serverModel.findModelNode(lnName, Fc.CO);
  }

  /**
   * Handles one attribute written by a client. Writes to any attribute other than Oper.ctlVal are
   * answered with NO_ERROR and trigger nothing. A ctlVal the service does not allow is answered
   * with PARAMETER_VALUE_INAPPROPRIATE and is not triggered.
   */
  ServiceError updateDevice(BasicDataAttribute bda, LogicalDeviceService logicalDeviceService) {
    BdaInt32 ctlValBda = ((BdaInt32) deviceNodeCO.getChild("Oper").getChild("ctlVal"));

    if (ctlValBda.getReference().equals(bda.getReference())) {
      final int ctlValue = ((BdaInt32) bda).getValue();

      if (logicalDeviceService.isValueAllowed(deviceName, ctlValue)) {
        logicalDeviceService.trigger(deviceName, ctlValue);
      } else {
        return new ServiceError(ServiceError.PARAMETER_VALUE_INAPPROPRIATE);
      }
    }

    return new ServiceError(ServiceError.NO_ERROR);
  }

  /**
   * Copies the device's current value into stVal and stamps t with the current time. Both
   * attributes are returned so the caller can publish them in one setValues call.
   */
  List<BasicDataAttribute> updateDevice(LogicalDeviceService logicalDeviceService) {
    BdaInt32 valueBda = (BdaInt32) deviceNodeST.getChild("stVal");
    valueBda.setValue(logicalDeviceService.getValue(deviceName));
    BdaTimestamp timestampBda = (BdaTimestamp) deviceNodeST.getChild("t");
    timestampBda.setCurrentTime();

    return ImmutableList.of(valueBda, timestampBda);
  }
}
