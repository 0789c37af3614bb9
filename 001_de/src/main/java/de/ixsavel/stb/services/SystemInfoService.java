/*
 * Collects a snapshot of the device state for reporting: serial number, hardware and firmware
 * details, sensor values, status flags, kernel version and self-test outcome. Firmware type and
 * version come from the stored update manifest when one exists; otherwise they come from the
 * application configuration, with type N/A. The listed installed components come from a query by
 * name patterns, which is then checked against the versions the manifest expects. A new self-test
 * runs only through getSelftestResult; getSystemInformation reports the last outcome.
 */
package de.ixsavel.stb.services;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import de.ixsavel.stb.api.FwComponent;
import de.ixsavel.stb.api.SelfTestResult;
import de.ixsavel.stb.api.SystemInformation;
import de.ixsavel.stb.api.UpdateManifest;
import de.ixsavel.stb.api.Version;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.utils.FwComponents;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoService {
    private static final Logger logger = LoggerFactory.getLogger(SystemInfoService.class);

    private ApplicationConfig applicationConfig;
    private FwComponents fwComponents;
    private SystemConfigurationService systemConfigurationService;
    private SelfTestService selfTestService;

    @Inject
    public SystemInfoService(ApplicationConfig applicationConfig, SystemConfigurationService systemConfigurationService,
                             SelfTestService selfTestService) {
        this.applicationConfig = applicationConfig;
        // The helper is built here from the application config rather than injected, so each
        // service instance has its own component query helper.
        this.fwComponents = new FwComponents(applicationConfig);
        this.systemConfigurationService = systemConfigurationService;
        this.selfTestService = selfTestService;
    }

    public SystemInformation getSystemInformation() {
        //get installed components information
        Map<String, FwComponent> fwComponentMap = fwComponents.queryFirmwareComponentsAsMap(Collections.singletonList("stb-*"));
        String fwType = "N/A";
        // Without an installed update manifest, the version is the configured fw.version.
        Version fwVersion = applicationConfig.fwVersion();
        UpdateManifest updateManifest = systemConfigurationService.getUpdateManifest();

        if(updateManifest != null){
            fwType = updateManifest.fwType;
            fwVersion = updateManifest.fwVersion;
            //check components against installed manifest
            List<String> names = updateManifest.files.stream()
                    .map(updateFileInfo -> updateFileInfo.fwComponent.getName() + "*")
                    .collect(Collectors.toList());
            fwComponentMap = fwComponents.queryFirmwareComponentsAsMap(names);
            // For example, if the manifest expects a component at version 1.2 while the installed
            // one reports 1.3, the check fails and a manifest type X becomes X-CONFILICT. The
            // version shown remains the manifest's version.
            if(!checkManifest(updateManifest, fwComponentMap)){
                //change fwType
                fwType = fwType + "-CONFILICT";
            }
        }

        // selfTestService.isTestOk() reports the stored outcome without running a new test.
        SystemInformation information = new SystemInformation(
                applicationConfig.serialNumber(),
                fwType,
                fwVersion,
                applicationConfig.hwVersion(),
                applicationConfig.temperatureValue(),
                applicationConfig.voltageValue(),
                isNAKStatusOk(),
                applicationConfig.controlProfileMode(),
                getKernelVers(),
                selfTestService.isTestOk()
        );
        information.getFwComponents().addAll(fwComponentMap.values());
        return information;
    }
    /**
     * Returns true only when every manifest entry's component name is an exact key in the map and
     * its version string equals the installed one. A missing component fails its entry, and an
     * empty file list yields true because allMatch holds vacuously.
     */
    private boolean checkManifest(UpdateManifest updateManifest, Map<String, FwComponent> fwComponentsToCheck){
        return updateManifest.files.stream()
                .allMatch(updateFileInfo -> {
                    boolean result = false;
                    //check whether component exist
                    if (fwComponentsToCheck.containsKey(updateFileInfo.fwComponent.getName())) {
                        //check version in component manifest
                        String currentVersion = fwComponentsToCheck.get(updateFileInfo.fwComponent.getName()).getVersion();
                        result = updateFileInfo.fwComponent.getVersion().equals(currentVersion);
                    }
                    return result;
                });
    }
    private boolean isNAKStatusOk() {
        boolean status = false;
        try {
            // readFirstLine returns null for an empty file, which is mapped to an empty string and
            // so yields false. Only a first line starting with OK counts. An unreadable file is
            // logged at debug level and also yields false.
            String statusText = Files.readFirstLine(applicationConfig.nakStatusFile(), Charset.defaultCharset());
            status = Optional.ofNullable(statusText).orElse("").startsWith("OK");
        } catch (IOException e) {
            logger.debug("Could not read the NAK status file", e);
        }
        return status;
    }

    private String getKernelVers() {
        String kernelQueryCmd = applicationConfig.getKernelInfoCommand();
        logger.debug("kernelQueryCmd is {}", kernelQueryCmd);
        ProcessBuilder processBuilder = new ProcessBuilder();
        // The configured string becomes the single command element, so it is run as one program
        // name and not split into arguments.
        processBuilder.command(kernelQueryCmd);
        String kernelOut = "N/A";

        try {
            Process process = processBuilder.start();
            // The process's streams are closed again, so that no pipe stays open after a call.
            try (InputStream out = process.getInputStream(); InputStream err = process.getErrorStream();
                 OutputStream in = process.getOutputStream()) {
                // Output is read only after the process exits. A nonzero exit is logged, but
                // whatever output the process produced is still returned.
                int processResult = process.waitFor();
                kernelOut = new String(ByteStreams.toByteArray(out), Charset.defaultCharset());
                logger.debug("Set date result {}, output {}", processResult, kernelOut);
                if (processResult != 0) {
                    logger.error("Could not get the Kernel version information. Return value={}", processResult);
                }
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Could not get the Kernel version information.", e);
        }
        // Trimming drops the trailing newline of the command output; on an exception the default
        // N/A is returned.
        return kernelOut.trim();
    }

    public SelfTestResult getSelftestResult() {
        // The test runs before its results are read, so the result object is built from the
        // service's state after this run.
        selfTestService.runSelfTest();
        return new SelfTestResult(
                selfTestService.isTestOk(),
                selfTestService.getTestResults()
        );
    }
}
