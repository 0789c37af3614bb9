package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Diese Struktur enthält die Definition einer Netzwerkkonfiguration
 */
@ApiModel
public class InterfaceConfiguration {

  /**
   * Legt fest, ob die Netzwerkschnittstellen im IPv4 Modus betrieben werden sollen oder nicht
   */
  @ApiModelProperty(
          value = "Legt fest, ob die Netzwerkschnittstellen im IPv4 Modus betrieben werden sollen oder nicht"
  )
  @JsonProperty
  public boolean ipV4Enabled = false;

  /**
   * Legt fest, wie die IPv4-Addresse vergeben wird.
   */
  @ApiModelProperty(
          value = "Legt fest, wie die IPv4-Addresse vergeben wird (dhcp,statisch)"
  )
  @JsonProperty
  @NotNull
  public AddressType ipV4AddressType;

  /**
   * Wenn die IPv4-Addresse fix vergeben wird, ist dies die konkrete IPv4 Adresse.
   * Ansonsten wird diese Attribut ignoriert.
   */
  @ApiModelProperty(
          value = "Die IPv4 Adressse"
          , example = "192.168.0.21"
  )
  @JsonProperty
  public String ipV4IpAddress;

  /**
   * Wenn die IPv4-Addresse fix vergeben wird, ist dies die konkrete IPv4 Subnetzmaske.
   * Ansonsten wird diese Attribut ignoriert.
   */
  @ApiModelProperty(
          value = "Die IPv4 Netzmaske"
          , example = "255.255.255.0"
  )
  @JsonProperty
  public String ipV4NetMask;

  /**
   * Wenn die IPv4-Addresse fix vergeben wird, ist dies die konkrete IPv4 Gatewayadresse.
   * Ansonsten wird diese Attribut ignoriert. Die Gatewayadresse ist optional.
   */
  @ApiModelProperty(
          value = "Die IPv4 Adressse des Gateways"
          , example = "192.168.0.1"
  )
  @JsonProperty
  public String ipV4Gateway;

  /**
   * Legt fest, ob die Netzwerkschnittstellen im IPv6 Modus betrieben werden sollen oder nicht.
   * Wenn die Schnittstelle im IPv6 Modus betrieben wird, wird die Adresse immer über DHCP bezogen.
   */
  @ApiModelProperty(
          value = "Legt fest, ob die Netzwerkschnittstellen im IPv6 Modus betrieben werden sollen oder "
                  + "nicht."
                  + "Wenn die Schnittstelle im IPv6 Modus betrieben wird, wird die Adresse immer "
                  + "über DHCP bezogen."
  )
  @JsonProperty
  public boolean ipV6Enabled = false;

  public boolean isIpV4Enabled() {
    return ipV4Enabled;
  }

  public void setIpV4Enabled(boolean ipV4Enabled) {
    this.ipV4Enabled = ipV4Enabled;
  }

  public AddressType getIpV4AddressType() {
    return ipV4AddressType;
  }

  public void setIpV4AddressType(AddressType ipV4AddressType) {
    this.ipV4AddressType = ipV4AddressType;
  }

  public String getIpV4IpAddress() {
    return ipV4IpAddress;
  }

  public void setIpV4IpAddress(String ipV4IpAddress) {
    this.ipV4IpAddress = ipV4IpAddress;
  }

  public String getIpV4NetMask() {
    return ipV4NetMask;
  }

  public void setIpV4NetMask(String ipV4NetMask) {
    this.ipV4NetMask = ipV4NetMask;
  }

  public String getIpV4Gateway() {
    return ipV4Gateway;
  }

  public void setIpV4Gateway(String ipV4Gateway) {
    this.ipV4Gateway = ipV4Gateway;
  }

  public boolean isIpV6Enabled() {
    return ipV6Enabled;
  }

  public void setIpV6Enabled(boolean ipV6Enabled) {
    this.ipV6Enabled = ipV6Enabled;
  }

  @ValidationMethod(message = "{networkconfiguration.ipv4.invalid}")
  @JsonIgnore
  public boolean isIpV4Ok() {
    // With IPv4 disabled, every IPv4 field is ignored, including a null address type.
    if (!ipV4Enabled) {
      return true;
    }
    InetAddressValidator addressValidator = InetAddressValidator.getInstance();
    return ipV4AddressType == AddressType.DHCP || addressValidator.isValidInet4Address(ipV4IpAddress) &&
            addressValidator.isValidInet4Address(ipV4NetMask) &&
            (ipV4Gateway == null
                    || addressValidator.isValidInet4Address(ipV4Gateway));
  }

  /**
   * Also true when IPv4 is disabled. Package-private and not serialized.
   */
  @JsonIgnore
  boolean isStatic() {
    return !ipV4Enabled || ipV4AddressType == AddressType.STATIC;
  }

}
