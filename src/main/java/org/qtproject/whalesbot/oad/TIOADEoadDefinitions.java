/*
 * Shared constants of the OAD protocol that TIOADEoadClient uses: the service and its three
 * characteristics, the descriptor that switches notifications on, control opcodes, status bytes,
 * header and block-number lengths, and the statuses passed to its callback.
 */
package org.qtproject.whalesbot.oad;

import java.util.UUID;

/**
 * The GATT layout, commands and image header of TI's OAD protocol, and the statuses a
 * TIOADEoadClient reports.
 */
public class TIOADEoadDefinitions {
    public static final UUID TI_OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_CONTROL = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * An opcode is the first byte of a control write and also of the notification answering it;
     * block requests arrive after START_OAD without a matching write.
     */
    public static final byte TI_OAD_CONTROL_GET_BLOCK_SIZE = 0x01;
    public static final byte TI_OAD_CONTROL_START_OAD = 0x03;
    public static final byte TI_OAD_CONTROL_ENABLE_IMAGE = 0x04;
    public static final byte TI_OAD_CONTROL_BLOCK_REQUEST = 0x12;

    /**
     * The status byte follows the opcode in control answers and is the first byte of an identify
     * answer.
     */
    public static final byte TI_OAD_STATUS_SUCCESS = 0x00;
    public static final byte TI_OAD_STATUS_DOWNLOAD_COMPLETE = 0x0E;

    /**
     * start rejects shorter images; the fields it copies end at byte 35.
     */
    public static final int TI_OAD_IMAGE_HEADER_LENGTH = 44;
    /**
     * The length of the little-endian block number that begins every block write; the payload is
     * the block size minus this.
     */
    public static final int TI_OAD_BLOCK_NUMBER_LENGTH = 4;

    /**
     * tiOADClientReady is sent from onControl and leaves the connection open; each other status
     * comes through finish.
     */
    public enum oadStatusEnumeration {
        tiOADClientReady,
        tiOADClientOADServiceMissingOnPeripheral,
        tiOADClientHeaderFailed,
        tiOADClientFileIsNotForDevice,
        tiOADClientImageTransferFailed,
        tiOADClientCompleteFeedbackOK,
        tiOADClientCompleteFeedbackFailed
    }
}
