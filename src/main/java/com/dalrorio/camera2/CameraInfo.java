/*
 * Decodes a camera status reply into one object holding SD card status and space, charge state,
 * image settings, Wi-Fi name and password, firmware version and recording state. fromJson fills
 * the fields through the setters in a fixed order, reading each nested object as text and parsing
 * it again. The two lenient helpers turn a missing or malformed value into null or 0 instead of
 * throwing. toString gives a log line with the password masked.
 */
package com.dalrorio.camera2;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraInfo {
  /**
   * Only the ordinals are used: the card's online value is compared with STS_SD_PLUG_IN's ordinal,
   * 1. A value of 0, 2 or any other number is stored as is and takes the no-card branch.
   */
  public enum SdCardStatus {
    STS_SD_PLUG_OUT,
    STS_SD_PLUG_IN,
    STS_SD_ERROR
  }
  
  /**
   * Compared by ordinal only, so an M_BATTERY value of 1 means charging. A value of 0, any other
   * number, or a missing key (which reads as 0) means not charging.
   */
  public enum ChargeStatus {
    STS_CHAGE_NO,
    STS_CHAGE_YSE
  }
  
  /**
   * Holds the raw online number from the card object, not an SdCardStatus constant.
   */
  private int sdStatus;
  /**
   * The three space fields hold the device's numbers as sent. fromJson sets all three to -1 when
   * the card is not plugged in, so -1 stays distinct from a real 0 or a missing key.
   */
  private int sdcardFreeSpace;
  private int sdcardUsedSpace;
  private int sdcardTotalSpace;
  private boolean charging;
  private int whiteBalance;
  private int exposure;
  private int brightness;
  private int contrast;
  private int flash;
  private String wifiName;
  private String wifiPassword;
  private String version;
  private boolean recording;
  /**
   * Milliseconds since the epoch, built in the phone's default time zone from the device's start
   * time. It is 0 when not recording or when no start time was given.
   */
  private long recordStartTime;
  
  public CameraInfo() {
  }
  
  /**
   * Never returns null. Any JSONException or missing part stops parsing at that point, so later
   * fields keep their defaults (0, false or null).
   */
  public static CameraInfo fromJson(final JSONObject json) {
    final CameraInfo camera = new CameraInfo();
    
    try {
      // Nested objects are read as strings and reparsed; a missing key gives a null string, and
      // new JSONObject(null) then throws a NullPointerException, which ends parsing too.
      JSONObject param = new JSONObject(getJsonString(json, "PARAM"));
      
      // Wi-Fi settings are read first, so a missing Wifi_Param object stops parsing before the
      // charge, image, card and recording fields are read.
      JSONObject wifiParam = new JSONObject(getJsonString(param,"Wifi_Param"));
      String wifiName = getJsonString(wifiParam, "ssid");
      camera.setWifiName(wifiName);
      
      String wifiPassword = getJsonString(wifiParam, "pass_phrase");
      camera.setWifiPassword(wifiPassword);
      
      int chargeSts = getJsonInt(param,"M_BATTERY");
      camera.setCharging(chargeSts == ChargeStatus.STS_CHAGE_YSE.ordinal());
      
      camera.setBrightness(getJsonInt(param, "M_BHT"));  // set brightness
      camera.setWhiteBalance(getJsonInt(param,"M_AWB"));  // white balance
      camera.setFlash(getJsonInt(param, "M_LED_MODE")); // led mode
      camera.setExposure(getJsonInt(param, "M_AE")); // exposure
      camera.setContrast(getJsonInt(param, "M_CTS")); // contrast
      camera.setVersion(getJsonString(param, "FirmWare")); // firmware version
      
      JSONObject cardParam = new JSONObject(getJsonString(param, "M_CARD"));
      int sdStatus = getJsonInt(cardParam,"online");
      camera.setSdStatus(sdStatus);
      
      if (sdStatus == SdCardStatus.STS_SD_PLUG_IN.ordinal()) {
        Log.i("CameraInfo", "## online set sdcard space");
        //set free space
        camera.setSdcardFreeSpace(getJsonInt(cardParam,"freeSpace"));
        
        //set used space
        camera.setSdcardUsedSpace(getJsonInt(cardParam,"usedSpace"));
        
        //set total space
        camera.setSdcardTotalSpace(getJsonInt(cardParam,"totalSpace"));
      } else {
        camera.setSdcardFreeSpace(-1);
        camera.setSdcardUsedSpace(-1);
        camera.setSdcardTotalSpace(-1);
      }
      
      // recording
      if (param.has("vid_recode_sts")) {
        // When vid_recode_sts is absent this block is skipped, so recording stays false and the
        // start time stays 0 from the new instance.
        JSONObject recordStatus = new JSONObject(getJsonString(param,"vid_recode_sts"));
        int recording = getJsonInt(recordStatus, "run_stat");
        camera.setRecording(recording == 1);
        String record_start_time = getJsonString(recordStatus, "start_time");
        if (camera.isRecording() && (record_start_time != null)) {
          JSONObject start_time = new JSONObject(record_start_time);
          Calendar cal = Calendar.getInstance();
          // The device sends lowercase keys and a 1-based month, while Calendar months are
          // 0-based; a month of 3 becomes index 2, March. A missing field reads as 0, and the
          // lenient Calendar rolls a day of 0 back to the last day of the month before.
          cal.set(getJsonInt(start_time,"YEAR".toLowerCase()),
              getJsonInt(start_time, "MONTH".toLowerCase()) - 1,
              getJsonInt(start_time, "DAY".toLowerCase()),
              getJsonInt(start_time, "HOUR".toLowerCase()),
              getJsonInt(start_time, "MINUTE".toLowerCase()),
              getJsonInt(start_time, "SECOND".toLowerCase()));
          camera.setRecordStartTime(cal.getTimeInMillis());
        } else {
          camera.setRecordStartTime(0);
        }
        
      }
      
    } catch (JSONException | NullPointerException e) {
      // The error is only printed; the partly filled instance is still logged and returned below.
      e.printStackTrace();
    }

    Log.i("CameraInfo", "## " + camera.toString());

    return camera;
  }
  
  /**
   * Gives null for a null object or a missing key, and logs the JSONException instead of throwing
   * it.
   */
  private static String getJsonString(final JSONObject jsonObject, final String key) {
    String value = null;
    if (jsonObject != null) {
      try {
        value = jsonObject.getString(key);
      } catch (JSONException e) {
        Log.e("CameraInfo", e.getMessage());
      }
    }
    return value;
  }
  
  /**
   * Reads the value as text and parses it with Integer.valueOf, so "12" gives 12. "12.5" or an
   * empty string throws NumberFormatException, which is printed, and 0 is returned. A result of 0
   * can't be told apart from a real 0.
   */
  private static int getJsonInt(final JSONObject jsonObject, final String key) {
    int value = 0;
    if (jsonObject != null) {
      try {
        value = Integer.valueOf(jsonObject.getString(key));
      } catch (JSONException e) {
        Log.e("CameraInfo", e.getMessage());
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return value;
  }
  
  public int getSdcardFreeSpace() {
    return sdcardFreeSpace;
  }

  public void setWhiteBalance(final int whiteBalance) {
    this.whiteBalance = whiteBalance;
  }

  public void setRecordStartTime(final long recordStartTime) {
    this.recordStartTime = recordStartTime;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public void setCharging(final boolean charging) {
    this.charging = charging;
  }
  
  public int getSdcardTotalSpace() {
    return sdcardTotalSpace;
  }
  
  public void setExposure(final int exposure) {
    this.exposure = exposure;
  }
  
  public void setWifiName(final String wifiName) {
    this.wifiName = wifiName;
  }

  public void setRecording(final boolean recording) {
    this.recording = recording;
  }

  public int getSdStatus() {
    return sdStatus;
  }

  public void setBrightness(final int brightness) {
    this.brightness = brightness;
  }

  public void setWifiPassword(final String wifiPassword) {
    this.wifiPassword = wifiPassword;
  }
  
  public boolean isRecording() {
    return recording;
  }
  
  public void setContrast(final int contrast) {
    this.contrast = contrast;
  }
  
  public long getRecordStartTime() {
    return recordStartTime;
  }
  
  public void setFlash(final int flash) {
    this.flash = flash;
  }
  
  public void setSdcardFreeSpace(final int sdcardFreeSpace) {
    this.sdcardFreeSpace = sdcardFreeSpace;
  }
  
  public void setSdcardUsedSpace(final int sdcardUsedSpace) {
    this.sdcardUsedSpace = sdcardUsedSpace;
  }
  
  public void setSdcardTotalSpace(final int sdcardTotalSpace) {
    this.sdcardTotalSpace = sdcardTotalSpace;
  }
  
  public void setSdStatus(final int sdStatus) {
    this.sdStatus = sdStatus;
  }
  
  /**
   * Line breaks split the output into groups for the log. recordStartTime is shown as a Date, so a
   * value of 0 prints as the epoch.
   */
  @Override
  public String toString() {
    return "CameraInfo{" +
      "sdStatus=" + sdStatus +
      ", sdcardFreeSpace=" + sdcardFreeSpace +
      ", sdcardUsedSpace=" + sdcardUsedSpace +
      ", sdcardTotalSpace=" + sdcardTotalSpace +
      ",\nwhiteBalance=" + whiteBalance +
      ", exposure=" + exposure +
      ", brightness=" + brightness +
      ", contrast=" + contrast +
      ", flash=" + flash +
      ",\nwifiName='" + wifiName + "'" +
      // the password is masked because this string is logged
      ", wifiPassword='***'" +
      ",\nversion='" + version + "'" +
      ",\nisRecording=" + recording +
      ", recordStartTime=" + new Date(recordStartTime) +
      '}';
  }
}
