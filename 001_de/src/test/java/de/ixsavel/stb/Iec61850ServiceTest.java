/*
 * Starts one box with the IEC 61850 server on a free port and one ON_OFF device, then associates a
 * client and loads the server's model once. The tests share that association and model through
 * static fields. read and stVal look up nodes in the loaded model and fetch their current values
 * from the server before returning them. The checks compare these values with the REST API, the
 * LEDs and the control logbook, and one test restarts the box and reconnects.
 */
package de.ixsavel.stb;

import static de.ixsavel.stb.StbProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openmuc.openiec61850.BdaInt32;
import org.openmuc.openiec61850.BdaVisibleString;
import org.openmuc.openiec61850.ClientAssociation;
import org.openmuc.openiec61850.ClientSap;
import org.openmuc.openiec61850.Fc;
import org.openmuc.openiec61850.FcModelNode;
import org.openmuc.openiec61850.ServerModel;

/**
 * The IEC 61850 server of the started service, read and operated with openiec61850's own client.
 */
class Iec61850ServiceTest {

    @TempDir
    static Path dir;

    static StbProcess stb;
    static ClientAssociation client;
    static ServerModel model;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        port = StubProcess.freePort();
        // fw.version is set so that its value can be checked in the model's swRev nodes.
        stb = new StbProcess(dir, "iec61850.enabled=true", "iec61850.serverPort=" + port, "fw.version=2.1.0").start();
        assertEquals(201, stb.post("/config/devices", """
            {"deviceName":"Kanal01","deviceType":"ON_OFF","devices":["S1"]}""").status());
        connect();
    }

    static void connect() throws Exception {
        // The server may not accept associations as soon as start returns, so associating is
        // retried until it succeeds or 30 seconds pass; an IOException counts as not ready.
        await(30, () -> {
            try {
                client = new ClientSap().associate(InetAddress.getByName("127.0.0.1"), port, null, null);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // When called again after a restart, this replaces both the association and the model.
        model = client.retrieveModel();
    }

    @AfterAll
    static void stop() throws Exception {
        // client stays null if no association was ever made.
        if (client != null) {
            client.disconnect();
        }
        stb.close();
    }

    private static String read(String reference, Fc fc) throws Exception {
        FcModelNode node = (FcModelNode) model.findModelNode(reference, fc);
        client.getDataValues(node);
        // Visible strings give their text; any other node gives its toString form.
        return node instanceof BdaVisibleString ? ((BdaVisibleString) node).getStringValue() : node.toString();
    }

    private static int stVal() throws Exception {
        // The Int32 stVal under ISCSO is fetched from the server on each call, so repeated calls
        // see changes.
        BdaInt32 stVal = (BdaInt32) model.findModelNode("FNNSTBCLS1/GGIO0.ISCSO.stVal", Fc.ST);
        client.getDataValues(stVal);
        return stVal.getValue();
    }

    @Test
    void modelSerialNumberAndVersions() throws Exception {
        assertEquals("STB0000001", read("FNNSTBSTB/LPHD0.PhyNam.serNum", Fc.DC));
        assertEquals("1365", read("FNNSTBSTB/LPHD0.PhyNam.hwRev", Fc.DC));
        // the configured fw.version, as the service prints a Version
        assertEquals("Version{ 2.1.0}", read("FNNSTBSTB/LLN0.NamPlt.swRev", Fc.DC));
        assertEquals("Version{ 2.1.0}", read("FNNSTBCLS1/GGIO0.NamPlt.swRev", Fc.DC));
    }

    @Test
    void operSwitchesTheRelaysAndStValFollowsTheDevice() throws Exception {
        // The control node is taken with FC CO; setting Oper.ctlVal to 1 and operating it switches
        // Kanal01 on.
        FcModelNode iscso = (FcModelNode) model.findModelNode("FNNSTBCLS1/GGIO0.ISCSO", Fc.CO);
        ((BdaInt32) iscso.getChild("Oper").getChild("ctlVal")).setValue(1);
        client.operate(iscso);
        await(5, () -> stb.led("LED301").equals("default-on"));
        assertEquals(1, stb.get("/system/devices").json().get(0).get("value").asInt());
        // stVal is read again until it follows; a failed read counts as not yet.
        await(5, () -> {
            try {
                return stVal() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // Switching off through REST, not IEC 61850, must also reach stVal.
        stb.get("/control/operate/Kanal01/0");
        await(5, () -> {
            try {
                return stVal() == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("none", stb.led("LED301"));
    }

    @Test
    void stValAfterARestartIsTheDevicesStartUpValue() throws Exception {
        assertEquals(204, stb.post("/config/devices", """
            {"deviceName":"Kanal01","deviceType":"ON_OFF","devices":["S1"],"startUpValue":1}""").status());
        // Number of times Kanal01 has been switched on so far; this is the baseline for the count
        // after the restart.
        long switched = switchedOn();
        client.disconnect();
        stb.stop();
        // the IEC 61850 server stops with the others, within the second that the shutdown waits
        assertFalse(Files.readString(dir.resolve("stb.log")).contains("Timeout while waiting for the services to stop"));
        // the model comes through a pipe that is filled only once both start-up switchings (device
        // service and flow control) are logged, so the server starts after the device's changes
        Path icd = dir.resolve("home/stb-data/conf/stb.icd");
        byte[] icdFile = Files.readAllBytes(icd);
        Files.delete(icd);
        // Replaces the model file with a named pipe at the same path; mkfifo must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", icd.toString()).start().waitFor());
        stb.start();
        // switched + 2 counts the two start-up switchings; only after them is the pipe filled.
        await(30, () -> switchedOn() >= switched + 2);
        // The write blocks until the service opens the pipe for reading, then hands it the saved
        // model.
        Files.write(icd, icdFile);
        connect();
        // With startUpValue 1 the device was switched on before the server started, so stVal must
        // already read 1.
        assertEquals(1, stVal());
    }

    private static long switchedOn() {
        // Counts CONTROL logbook entries whose message is exactly Kanal01:1.
        return stb.get("/logbook/CONTROL").json().findValuesAsText("message").stream().filter("Kanal01:1"::equals).count();
    }
}
