package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.configuration.ControlProfileMode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Read-only snapshot of the device state for the REST API. The constructor fixes every field, and
 * there are no setters. Only the component list can change afterwards, through the list returned
 * by getFwComponents.
 */
@ApiModel(description = "Diese Struktur enthält grundsätzliche Informationen zur STB")
public class SystemInformation {

	/**
	 * Seriennumer
	 */
	@NotEmpty
	private String serialNo;

	/**
	 * FW Typ
	 */
	@NotEmpty
	private String fwType;

	/**
	 * FW Version
	 */
	@NotEmpty
	private Version fwVersion;

	/**
	 * Kernel Version
	 */
	@NotEmpty
	private String kernelVersion;

	/**
	 * HW Version als String
	 */
	@NotEmpty
	private String hwVersion;

	/**
	 * ADC Wert für die Temperatur als String
	 */
	@NotEmpty
	private String temperatureValue;

	/**
	 * ADC Wert für die Spannung als String
	 */
	@NotEmpty
	private String voltageValue;

	/**
	 * Wert des NAK-Signals
	 */
	@NotEmpty
	private boolean nakOk;

	/**
	 * Aktuelle System Zeit
	 */
	@NotNull
	private ZonedDateTime systemTime;

	/**
	 * Modus für die Programme
	 */
	@NotNull
	private ControlProfileMode controlProfileMode;

	/**
	 * Informationen zum Selbsttest
	 */
	@NotEmpty
	private boolean selfTestOk;

	/**
	 * Liste mit den Versionen der Komponenten
	 */
	private List<FwComponent> fwComponents = new ArrayList<>();

	/**
	 * Konstruktor
	 */
	public SystemInformation(String serialNo, String fwType, Version fwVersion, String hwVersion, String temperatureValue,
	                         String voltageValue, boolean nakOk, ControlProfileMode controlProfileMode, String kernelVersion, boolean selfTestOk) {
		// The parameter order differs from the field order: kernelVersion and selfTestOk come
		// after controlProfileMode. Callers must follow the parameter list.
		this.serialNo = serialNo;
		this.fwType = fwType;
		this.fwVersion = fwVersion;
		this.hwVersion = hwVersion;
		this.temperatureValue = temperatureValue;
		this.voltageValue = voltageValue;
		this.nakOk = nakOk;
		this.controlProfileMode = controlProfileMode;
		// The time is taken once, at construction, in UTC ("Z"), not at serialization. An instance
		// kept for a while reports when it was built, not the current time.
		this.systemTime = ZonedDateTime.now(ZoneId.of("Z"));
		this.kernelVersion = kernelVersion;
		this.selfTestOk = selfTestOk;
	}

	/**
	 * Liefert Serial Nummer
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Die Seriennummer der STB", required = true, example = "ETHE0563539421")
	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * Liefert den FW Type
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Der Typ der aktuellen Firmware", required = true, example = "OBELISK")
	@NotNull
	public String getFwType() {
		return fwType;
	}

	/**
	 * Liefert die Firmware Version
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Die Version (major,minor,build) der aktuellen Firmware", required = true)
	@NotNull
	public Version getFwVersion() {
		return fwVersion;
	}

	/**
	 * Liefert die Hardware Version
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Die Harwareversion", required = true, example = "128")
	public String getHwVersion() {
		return hwVersion;
	}

	/**
	 * Liefert den Wert der Temperatur
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Der ADC Wert für die Temperatur der Prozessor Leiterplatte", required = true, example = "128")
	public String getTemperatureValue() {
		// Temperature and voltage are raw ADC readings passed on as strings. No conversion to
		// physical units happens here.
		return temperatureValue;
	}

	/**
	 * Liefert den Wert der Spannung
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Der ADC Wert für die Spannungsüberwachung", required = true, example = "128")
	public String getVoltageValue() {
		return voltageValue;
	}

	/**
	 * Liefert die Versionen der enthaltenen Komponenten
	 */
	@JsonProperty()
	@ApiModelProperty(value = "Versionsinformationen der einzelnen Komponenten der Firmware", required = true, readOnly = true)
	public List<FwComponent> getFwComponents() {
		// Returns the live list, not a copy. It starts empty, never null, and additions made
		// through it appear in this object and its JSON output.
		return fwComponents;
	}

	/**
	 * Liefert die aktuelle Systemzeit
	 */
	@JsonProperty()
	@ApiModelProperty(value = "Die aktuelle Systemzeit", example = "2017-04-16T01:00:00.000Z")
	public ZonedDateTime getSystemTime() {
		return systemTime;
	}

	/**
	 * Liefert den Zustand des NAK-Signals
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Der Zustand des NAK-Signals", required = true, example = "true")
	public boolean isNakOk() {
		return nakOk;
	}

	/**
	 * Liefert ob der letzte Selbsttest fehlerfrei war
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "War der letzte Selbsttest OK", required = true, example = "true")
	public boolean isSelfTestOk() {
		return selfTestOk;
	}

	/**
	 * Liefert den Modus für die Programme
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Der Modus für die Schaltprofile", required = true, example = "STANDARD")
	public ControlProfileMode getControlProfileMode() {
		return controlProfileMode;
	}

	/**
	 * Liefert die Kernel-Version
	 */
	@JsonProperty(required = true)
	@ApiModelProperty(value = "Die Version des aktuellen Linux-Kernels", required = true, example = "4.9.45-vendor")
	@NotNull
	public String getKernelVersion() {
		return kernelVersion;
	}
}
