package com.dalrorio.camera2;

/**
 * The camera link of the main drone family (CommandManager): each request is one JSON object
 * {"CMD":n,...} built by JsonUtil, where n is the ordinal of its Command.
 */
public class CameraProtocol {
  /**
   * The ordinal is the code on the wire, so the order must not change.
   */
  public enum Command {
    CMD_REQ_STATUS,           // no PARAM; every reply carries the status
    CMD_REQ_SET_TIME,         // JsonUtil.createTimeJson: the phone's clock
    CMD_REQ_SET_MODE,         // PARAM "0" photo, "1" video, "2" playback
    CMD_REQ_TAKE_PHOTO,       // JsonUtil.createNumDelayJson: num continuous shots, delay in seconds
    /**
     * Start and stop take no PARAM. CommandManager sends them with JsonUtil.createCmdJson, and
     * only their RESULT is read.
     */
    CMD_REQ_START_RECORD,
    CMD_REQ_STOP_RECORD,
    CMD_REQ_FORMAT,           // JsonUtil.createFormatJson
    CMD_REQ_DELETE_FILES,     // JsonUtil.createDeleteFilesJson
    CMD_REQ_GYRO_CALIBRATION, // PARAM "3,3"
    CMD_REQ_MAG_CALIBRATION,  // PARAM "1" start, "2" stop, "0" finish
    /**
     * A new command goes after this one, so the codes above keep their values.
     */
    CMD_REQ_UPGRADE           // PARAM the firmware version whose file was uploaded over FTP
  }
}
