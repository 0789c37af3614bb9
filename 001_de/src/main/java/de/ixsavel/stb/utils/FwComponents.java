/*
 * Runs the configured package-info command once per package name and turns its output lines into
 * FwComponent name/version pairs. queryFirmwareComponents returns the matches as a list, and
 * queryFirmwareComponentsAsMap returns them keyed by component name. Both methods parse each line
 * with answerPattern and keep it only when the third column starts with "install". If the command
 * cannot be started or read, readComponentInformation returns one line that describes this
 * application's own artifact and version.
 */
package de.ixsavel.stb.utils;

import com.google.common.io.ByteStreams;

import de.ixsavel.stb.api.FwComponent;
import de.ixsavel.stb.application.AppVersion;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.services.SystemInfoService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the Firmware Components via the package info command.
 */
public class FwComponents {

    /**
     * The logger is created for SystemInfoService, so messages from this class appear under that
     * logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(SystemInfoService.class);

    /**
     * Defaults to the ApplicationConfig singleton; the second constructor replaces it with the
     * instance it is given.
     */
    private ApplicationConfig applicationConfig = ApplicationConfig.instance();

    /** Package info answer pattern */
    private Pattern answerPattern = Pattern.compile("^(\\S+)\\s+(\\S+)\\s+(.*)$");

    public FwComponents() {
        // Empty default constructor
    }

    public FwComponents(ApplicationConfig applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    /**
     * Query the firmware component versions
     * @param packageNames   List of package names, e.g. "linux-base"
     * @return               List of FwComponents found
     */
    public List<FwComponent> queryFirmwareComponents(List<String> packageNames) {
        // Results follow the order of packageNames and then the order of output lines, so a
        // component reported twice appears twice.
        List<FwComponent> componentList = new ArrayList<>();
        for (String packageName : packageNames) {
            for (String component : readComponentInformation(packageName)) {
                Matcher matcher = answerPattern.matcher(component.trim());
                // Trimming also removes a trailing carriage return; for example, "linux-base 4.1-2
                // install ok installed" gives name "linux-base" and version "4.1-2", while a
                // status starting with "deinstall" fails the startsWith check.
                if (matcher.matches() && matcher.group(3).startsWith("install")) {
                    componentList.add(new FwComponent(matcher.group(1), matcher.group(2)));
                }
            }
        }
        return componentList;
    }

    /**
     * Query the firmware component versions and return them as map.
     * @param packageNames   List of package names, e.g. "linux-base"
     * @return               Map of FwComponents found
     */
    public Map<String, FwComponent> queryFirmwareComponentsAsMap(List<String> packageNames) {
        Map<String, FwComponent> componentMap = new HashMap<>();
        for (String packageName : packageNames) {
            for (String component : readComponentInformation(packageName)) {
                Matcher matcher = answerPattern.matcher(component.trim());
                if (matcher.matches() && matcher.group(3).startsWith("install")) {
                    // Components are keyed by name, so a later line with the same name overwrites
                    // the earlier entry.
                    componentMap.put(matcher.group(1), new FwComponent(matcher.group(1), matcher.group(2)));
                }
            }
        }
        return componentMap;
    }

    private String[] readComponentInformation(String packageName) {

        // Fallback output in the same tab-separated form that answerPattern expects; it is
        // replaced only after the process output has been read.
        String dpkgOut = "%s\t%s\tinstall ok installed".formatted(
            AppVersion.getArtifactId(),
            "%s-%s".formatted(AppVersion.getVersion(), AppVersion.getRevision()));
        String dpkgQueryCmd = applicationConfig.getPackageInfoCommand();
        ProcessBuilder processBuilder = new ProcessBuilder();

        // The command and the package name are passed as separate arguments to the process.
        processBuilder.command(dpkgQueryCmd, packageName);
        // Error output is merged into standard output, so error messages become lines as well; the
        // callers' pattern check drops them unless they happen to match.
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();
            int processResult = process.waitFor();
            dpkgOut = new String(ByteStreams.toByteArray(process.getInputStream()), Charset.defaultCharset());
            logger.debug("Set date result {}, output {}", processResult, dpkgOut);
            // A non-zero exit code is only logged; the output is still returned and parsed.
            if (processResult != 0) {
                logger.error("Could not get the dpkg package information. Return value={}", processResult);
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Could not get the dpkg package information.", e);
        }

        // Splits on newline characters only; any carriage returns left on the lines are removed by
        // the callers' trim.
        return dpkgOut.split("\n");
    }

}
