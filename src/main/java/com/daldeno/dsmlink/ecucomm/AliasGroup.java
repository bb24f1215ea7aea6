/*
 * Keeps a registry of named groups of ECU locations, with entries kept per ECU id.
 * getOrCreateGroup returns one instance per group name through a static map. addEntry files an
 * entry under every ECU id selected by the mask. It also records the group under that ECU's
 * location hash name, so getGroupByLocName can find a group from a location. Both static maps are
 * shared by all groups and use no locking.
 */
package com.daldeno.dsmlink.ecucomm;

import java.util.ArrayList;
import java.util.HashMap;

public class AliasGroup {
  private String groupName;
  private int width;
  /**
   * The width counts only when the group is first created; later calls with the same name return
   * the group with its earlier width.
   */
  public static AliasGroup getOrCreateGroup(String _groupName, int _width) {
    AliasGroup retVal = AliasGroup.getGroupByGroupName(_groupName);
    if (retVal == null) {
      retVal = new AliasGroup(_groupName, _width);
      groupsByGroupName.put(_groupName, retVal);
    }
    return retVal;
  }

  public static class Entry {
    String locName;
    String locDesc;
    public Entry(String _locName, String _locDesc) {
      locName = _locName;
      locDesc = _locDesc;
    }
    public String getLocName() { return locName; }
    public String getLocDesc() { return locDesc; }
  }

  void addEntry(int ecuidmask, Entry entry) {
    // Each ECU id sharing a bit with the mask gets the entry; if another group later adds the same
    // location name for that ECU, it replaces this group in groupsByLocName.
    for (int ecuids[] = ECUMap.ECU_IDS, ecuidsLen = ecuids.length, i = 0; i < ecuidsLen; i++) {
      if ((ecuidmask & ecuids[i]) != 0) {
        (getCreateEntryList(ecuids[i])).add(entry);
        String locHashName = ECULocation.getHashName(ecuids[i], entry.locName);
        groupsByLocName.put(locHashName, this);
      }
    }
  }

  public ArrayList getEntryList(int ecuid) {
    // Returns null for an ECU id that has had no entries added.
    return entries[ecuid];
  }

  private AliasGroup(String _groupName, int _width) {
    setGroupName(_groupName);
    setWidth(_width);
    for (int i = 0; i < entries.length; i++) {
      entries[i] = null;
    }
  }
  public static AliasGroup getGroupByGroupName(String name) {
    return (AliasGroup)groupsByGroupName.get(name);
  }
  public static AliasGroup getGroupByLocName(int ecuid, String name) {
    String locHashName = ECULocation.getHashName(ecuid, name);
    return (AliasGroup)groupsByLocName.get(locHashName);
  }

  public String getGroupName() { return groupName; }
  private void setGroupName(String _groupName) {groupName = _groupName; }
  public int getWidth() { return width; }
  private void setWidth(int _width) { width = _width; }

  /**
   * Indexed directly by ECU id, so ids must lie in 0..255; lists are created lazily by
   * getCreateEntryList.
   */
  private ArrayList entries[] = new ArrayList[256];
  private static HashMap groupsByGroupName = new HashMap();
  private static HashMap groupsByLocName = new HashMap();

  private ArrayList getCreateEntryList(int ecuid) {
    if (entries[ecuid] == null) {
      entries[ecuid] = new ArrayList();
    }
    return entries[ecuid];
  }
}
