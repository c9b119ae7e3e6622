/*
 * Callbacks through which the UDP search and locate tasks report errors, found devices, search
 * completion and a located device.
 */
package com.cyletix.gs_911launcher.DataHandler;

import com.cyletix.gs_911launcher.DataHandler.Objects.Device;

public interface DataListener {
  void errorOccured(String msg);
  void foundDevice(Device dev);
  void finishedSearching();
  void locateDevice(Device dev);
  void locatedDevice();
  void selectDevice(Device dev);
}
