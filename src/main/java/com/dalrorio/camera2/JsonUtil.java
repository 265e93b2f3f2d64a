/*
 * Builds the JSON command texts sent to the camera. Each method puts the command number under
 * "CMD" and any arguments under "PARAM", logs the text with its length, and returns the compact
 * string. The methods share no state and can be called in any order. A JSONException is caught and
 * printed rather than thrown.
 */
package com.dalrorio.camera2;

import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil
{

  /**
   * Unlike the other builders it takes no command argument; the number is the ordinal of
   * CMD_REQ_FORMAT in CameraProtocol.Command, so reordering that enum changes what is sent. The
   * result is {"CMD":n,"PARAM":{"filesystem":1}}, with filesystem fixed at 1.
   */
  public static String createFormatJson()
  {
    JSONObject jsonObj = new JSONObject();
    JSONObject paramObj = new JSONObject();
    try
    {
      paramObj.put("filesystem", 1);
      jsonObj.put("CMD", CameraProtocol.Command.CMD_REQ_FORMAT.ordinal());
      jsonObj.put("PARAM", paramObj);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    Log.i("JsonUtil","creatJson :" + jsonObj.toString()+jsonObj.toString().length());
    return jsonObj.toString();
  }

  /**
   * Sends no arguments; for example cmd 3 gives {"CMD":3}.
   */
  public static String createCmdJson(int cmd)
  {
    JSONObject jsonObj = new JSONObject();
    try
    {
      jsonObj.put("CMD", cmd);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    Log.d("JsonUtil","creatJson :" + jsonObj.toString()+jsonObj.toString().length());
    return jsonObj.toString();
  }

  /**
   * Nests both numbers in PARAM; for example cmd 5, num 3 and delay 2 give a CMD of 5 and a PARAM
   * of {"num":3,"delay":2}.
   */
  public static String createNumDelayJson(int cmd, int num, int delay)
  {
    JSONObject jsonObj = new JSONObject();
    JSONObject paramObj = new JSONObject();
    try
    {
      jsonObj.put("CMD", cmd);
      paramObj.put("num", num);
      paramObj.put("delay", delay);
      jsonObj.put("PARAM", paramObj);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    // Only the PARAM part is logged here, though the whole object is returned.
    Log.d("JsonUtil","creatJson :" + paramObj.toString()+paramObj.toString().length());
    return jsonObj.toString();
  }

  /**
   * PARAM is a plain string here, not an object. A null param makes put remove the key, so only
   * CMD is sent.
   */
  public static String createStringParamJson(final int cmd, final String param)
  {
    JSONObject jsonObj = new JSONObject();
    try
    {
      jsonObj.put("CMD", cmd);
      jsonObj.put("PARAM", param);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    Log.d("JsonUtil","creatJson :" + jsonObj.toString()+jsonObj.toString().length());
    return jsonObj.toString();
  }

  /**
   * create JSON body for delete files.
   * {"CMD":cmd,
   * "PARAM":{"folder":folder,
   * "filelist":[fileList...]
   * }
   * }
   */
  public static String createDeleteFilesJson(int cmd, String folder, String[] fileList) {
    JSONObject jsonObj = new JSONObject();
    JSONObject paramObj = new JSONObject();
    try {
      jsonObj.put("CMD", cmd);
      paramObj.put("folder", folder);
      JSONArray jsonArray = new JSONArray();
      // Names keep the given order, and an empty array sends "filelist":[].
      for (int i = 0; i < fileList.length; i++) {
        jsonArray.put(fileList[i]);
      }
      paramObj.put("filelist", jsonArray);

      jsonObj.put("PARAM", paramObj);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Log.d("JsonUtil","createDeleteFilesJson :" + jsonObj.toString() + ", " + jsonObj.toString().length());

    return jsonObj.toString();
  }

  /**
   * System Time Setting
   */
  public static String createTimeJson(int cmd)
  {
    JSONObject mainJson = new JSONObject();
    JSONObject timeJson = new JSONObject();
    Calendar cal = Calendar.getInstance();
    try
    {
      mainJson.put("CMD", cmd);
      timeJson.put("YEAR", cal.get(Calendar.YEAR));
      // Calendar months are 0-based, so one is added: March, index 2, is sent as 3. CameraInfo
      // subtracts the same one when it reads a start time back.
      timeJson.put("MONTH", cal.get(Calendar.MONTH) + 1);
      timeJson.put("DAY", cal.get(Calendar.DAY_OF_MONTH));
      // HOUR_OF_DAY gives the 24-hour clock, 0 to 23, in the phone's default time zone.
      timeJson.put("HOUR", cal.get(Calendar.HOUR_OF_DAY));
      timeJson.put("MINUTE", cal.get(Calendar.MINUTE));
      timeJson.put("SECOND", cal.get(Calendar.SECOND));
      mainJson.put("PARAM", timeJson);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    Log.d("JsonUtil","creatJson :" + mainJson.toString()+mainJson.toString().length());
    return mainJson.toString();
  }

}
