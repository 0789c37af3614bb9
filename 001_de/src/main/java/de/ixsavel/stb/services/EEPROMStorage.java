/*
 * Keeps relay values, a bitmap of allocated logical-device slots and one value byte per slot in a
 * fixed 14-byte block of a file, starting at a configured offset: one version byte, four relay
 * bytes, one bitmap byte and eight slot bytes. The constructor works out the offsets and calls
 * initializeStructure, which rewrites the block with zeros when the stored version byte differs,
 * then loads the bitmap and values into memory. After that, reads come from the in-memory copies,
 * while each write opens the file, writes the affected byte and then updates memory. A slot must
 * be allocated through nextLogicalDeviceSlot before its value can be read or written.
 */
package de.ixsavel.stb.services;

import com.google.common.primitives.Ints;

import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.models.DeviceValueStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EEPROMStorage implements DeviceValueStorage {
    private static final Logger logger = LoggerFactory.getLogger(EEPROMStorage.class);

    private File eeprom;
    private List<String> relayNames;
    /**
     * Offset of the version byte; the relay, bitmap and slot offsets below follow from it.
     * Example: start 100 puts relays at 101 to 104, the bitmap at 105 and slots at 106 to 113.
     */
    private long startIndex;
    private long relaysStartIndex;
    private long slotBitmapIndex;
    private long slotsStartIndex;

    private static final int NR_SLOTS = 8;
    private static final int NR_RELAYS = 4;
    private static final int VERSION = 16;

    /**
     * Bit i set means slot i is allocated; it is stored as the single bitmap byte and replaced at
     * startup with the stored one.
     */
    private BitSet slots = new BitSet(NR_SLOTS);
    /**
     * In-memory copies of the stored bytes; the getters read only these, never the file.
     */
    private byte[] relayValues = new byte[NR_RELAYS];
    private byte[] deviceValues = new byte[NR_SLOTS];

    @Inject
    public EEPROMStorage(ApplicationConfig config) {
        this.eeprom = config.eeprom();
        this.startIndex = config.eepromStartIndex();
        this.relaysStartIndex = startIndex + 1;
        this.slotBitmapIndex = startIndex + 1 + NR_RELAYS;
        this.slotsStartIndex = slotBitmapIndex + 1;

        // Only checked when JVM assertions are enabled; more than four relays do not fit the four
        // relay bytes.
        assert (config.relays().length <= NR_RELAYS);
        // A relay's position in the configured array is its byte offset after the version byte.
        this.relayNames = Arrays.asList(config.relays());
        this.initializeStructure();
    }

    @Override
    public int getHardwareDeviceValue(String deviceName) {
        int idx = relayNames.indexOf(deviceName);
        if (idx < 0) {
            throw new InvalidServiceArgumentException("Unknown relay " + deviceName);
        }
        return getRelayValue(idx);
    }

    @Override
    public void setHardwareDeviceValue(String deviceName, int value) {
        int idx = relayNames.indexOf(deviceName);
        if (idx < 0) {
            throw new InvalidServiceArgumentException("Unknown relay " + deviceName);
        }
        setRelayValue(idx, value);
    }

    @Override
    public int nextLogicalDeviceSlot() {
        // nextClearBit returns 8 when all eight slots are taken, which the range check rejects.
        int idx = slots.nextClearBit(0);
        if (idx < 0 || idx >= NR_SLOTS) {
            throw new InvalidServiceArgumentException("Too much logical devices");
        }
        slots.set(idx);
        this.setSlotsBitmapValue();
        return idx;
    }

    @Override
    public void clearLogicalDeviceSlot(int slot) {
        if (slot < 0 || slot >= NR_SLOTS) {
            throw new InvalidServiceArgumentException("Invalid slot");
        }
        slots.clear(slot);
        this.setSlotsBitmapValue();
    }

    @Override
    public void clearLogicalDeviceSlots(int[] exclude) {
        // Slots listed in exclude are kept, and marked allocated even if they were free; all
        // others are freed. Example: exclude {1, 3} leaves bitmap byte 0b00001010 = 10.
        for (int slot = 0; slot < NR_SLOTS; slot += 1) {
            if (Ints.indexOf(exclude, slot) == -1) {
                this.clearLogicalDeviceSlot(slot);
            } else {
                slots.set(slot);
            }
        }
        this.setSlotsBitmapValue();
    }

    @Override
    public int getLogicalDeviceValue(int slot) {
        // Only allocated slots may be read or written.
        if (slot < 0 || slot >= NR_SLOTS || !this.slots.get(slot)) {
            throw new InvalidServiceArgumentException("Invalid slot");
        }
        return getDeviceValue(slot);
    }

    @Override
    public void setLogicalDeviceValue(int slot, int value) {
        if (slot < 0 || slot >= NR_SLOTS || !this.slots.get(slot)) {
            throw new InvalidServiceArgumentException("Invalid slot");
        }
        setDeviceValue(slot, value);
    }

    private void setRelayValue(int idx, int value) {
        try (RandomAccessFile file = this.open()) {
            file.seek(relaysStartIndex + idx);
            // writeByte stores the low 8 bits and the cache holds a signed byte, so only values
            // from -128 to 127 read back unchanged; 200, for example, reads back as -56.
            file.writeByte(value);
            // Memory is updated only after the write succeeded, so a failed write leaves the
            // cached value as it was.
            relayValues[idx] = (byte) value;
        } catch (IOException e) {
            logger.error("Error writing to the eeprom", e);
            throw new InvalidServiceArgumentException("Error writing to the eeprom");
        }
    }

    private int getRelayValue(int idx) {
        return relayValues[idx];
    }

    private void setDeviceValue(int idx, int value) {
        try (RandomAccessFile file = this.open()) {
            file.seek(slotsStartIndex + idx);
            file.writeByte(value);
            deviceValues[idx] = (byte) value;
        } catch (IOException e) {
            logger.error("Error writing to the eeprom", e);
            throw new InvalidServiceArgumentException("Error writing to the eeprom");
        }
    }

    private int getDeviceValue(int idx) {
        return deviceValues[idx];
    }

    private void setSlotsBitmapValue() {
        try (RandomAccessFile file = this.open()) {
            file.seek(slotBitmapIndex);
            // toByteArray returns an empty array when no bit is set, so a 0 is written explicitly
            // to clear the stored byte; with eight slots it otherwise returns exactly one byte,
            // e.g. slots 0 and 2 give 5.
            if (this.slots.length() > 0) {
                file.write(this.slots.toByteArray());
            } else {
                file.writeByte(0);
            }
        } catch (IOException e) {
            logger.error("Error writing to the eeprom", e);
            throw new InvalidServiceArgumentException("Error writing to the eeprom");
        }
    }

    private void initializeStructure() {
        try (RandomAccessFile file = this.open()) {
            file.seek(startIndex);
            int currentVersion = -1;
            // A file that does not reach startIndex keeps currentVersion at -1 and is treated as
            // uninitialized.
            if (file.length() > startIndex) {
                currentVersion = file.readByte();
            }
            if (currentVersion != VERSION) {
                file.seek(startIndex);
                // Writes the version followed by 13 zeros, covering the 4 relay bytes, the bitmap
                // and the 8 slot bytes, so all stored values are reset on a version mismatch.
                file.write(new byte[]{VERSION, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }

            file.seek(slotBitmapIndex);
            byte[] slotsData = new byte[1];
            file.read(slotsData);
            this.slots = BitSet.valueOf(slotsData);

            file.seek(relaysStartIndex);
            file.read(relayValues);

            file.seek(slotsStartIndex);
            file.read(deviceValues);
        } catch (IOException e) {
            logger.error("Error writing to the eeprom", e);
            throw new InvalidServiceArgumentException("Error writing to the eeprom");
        }
    }

    private RandomAccessFile open() throws FileNotFoundException {
        logger.trace("open the eeprom 'file' {} (size {}) in read-write mode", this.eeprom,
                this.eeprom.length());
        // "rwd" makes each content write go to the storage device synchronously; callers close the
        // file through try-with-resources.
        return new RandomAccessFile(this.eeprom, "rwd");
    }

    @Override
    public String toString() {
        return "EEPROMStorage{" +
                "slots=" + slots +
                ", relayValues=" + Arrays.toString(relayValues) +
                ", deviceValues=" + Arrays.toString(deviceValues) +
                '}';
    }
}
