/*
 * Emulates a '95 V2 ECU by filling in the FakeECU hooks. FakeECU.doMain builds its 1-1 address
 * table, then calls initializeAddrs to set the nine streamed base addresses and remap 0xE0-0xEE.
 * It calls doHardBoot only when no saved ./Fake95V2ECU.ram could be read. The request thread then
 * uses handleSETUP, appendERRORS and clearOutDefaultsIndicator to answer Setup, GetErrors and
 * SetLoc.
 */
package com.daldeno.dsmlink.ecucomm;

/**
 * Fake ECU object that looks like a '95 V2 ECU.
 */
public final class Fake95V2ECU extends FakeECU {
  
  public Fake95V2ECU() {
    // The name selects ./Fake95V2ECU.ram for saved memory and ./Fake95V2ECU.dat for playback data.
    super("Fake95V2ECU");
  }
  
  public static void main(String[] args) {
    FakeECU ecu = new Fake95V2ECU();
    ecu.doMain(args);
  }

  /**
   * Runs after doMain fills addrTbl with i*2. If a .dat file is present, doMain then overwrites
   * these nine base addresses with the first nine TOC entries and reallocates extraAddrs, so the
   * array length of 9 fixes how many TOC entries count as base.
   */
  protected void initializeAddrs() {
    // Setup the 9 locations we always send
    baseAddrs = new int[9];
    baseAddrs[0] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "RawMPR").getAddress();
    baseAddrs[1] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "InjOnTime").getAddress();
    baseAddrs[2] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "LatestSpeed").getAddress();
    baseAddrs[3] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "TBCrctdAirVolPerRev").getAddress();
    baseAddrs[4] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "AdjToolIgnDelay").getAddress();
    baseAddrs[5] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "KnockRetard").getAddress();
    baseAddrs[6] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "RawFrO2Volts").getAddress();
    baseAddrs[7] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "RawIntakeTemp").getAddress();
    baseAddrs[8] = ECUMap.getLocByName(ECUMap.ECU_95_V2_ID, "RawCoolantTemp").getAddress();
    
    // No extra ones by default...
    extraAddrs = new int[0];

    // Remap addrTbl entries 0xE0-0xEE to 0x000, 0x020, 0x040 ... 0x1C0
    for (int i=0; i < 15; i++) {
      // For example, 0xE3 maps to 3*0x20 = 0x60, where doHardBoot stores RawMPR; 0xEE maps to
      // 0x1C0. Entries 0xEF and above keep their i*2 mapping.
      addrTbl[0xE0+i] = i*0x20;
    }
  }

  /**
   * Only mem 0x000-0x7FF is saved to and restored from the .ram file. doMain overwrites
   * 0x19E/0x19F after this runs.
   */
  protected void doHardBoot() {

    int addrx = 0;
    int xcnt;

    // Mem locations
    for (xcnt=1; xcnt<=0x11; ++xcnt) {
      mem[addrx] = (byte)0x80;
      ++addrx;
    }
    mem[addrx++] = (byte)0xAE;    // Status
    mem[addrx++] = 0x0C;    // AFC_CAS

    addrx = 0x20;
    for (xcnt=1; xcnt<=0x11; ++xcnt) {
      mem[addrx] = (byte)0x80;
      ++addrx;
    }

    addrx = 0x40;
    mem[addrx++] = 0x04;    // OutDefaultInd

    addrx = 0x60;
    mem[addrx++] = 0x6A;    // RawMPR
    // Two-byte values are stored high byte first, e.g. 833 = 0x0341 gives 0x03 at 0x61 and 0x41 at
    // 0x62.
    int mpr = 833;
    mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);  // AdjMAPRaw
    mem[addrx++] = (byte)(mpr & 0x00FF);
    mpr = 468;
    mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);  // MAP_mmHg
    mem[addrx++] = (byte)(mpr & 0x00FF);
    mpr = 625;
    mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);  // MAP_madsab
    mem[addrx++] = (byte)(mpr & 0x00FF);
    mem[addrx++] = 0xF;   // ECT_CAS
    mem[addrx++] = 0x0;   // CoolantTemp F

    addrx = 0x80;
    mem[addrx++] = 0;     // SystemMode
    mem[addrx++] = 0x7F;  // RestXEISVolts
    
    addrx = 0xA0;
    mem[addrx++] = (byte)0xBD;  // ThrottleValvePos
    mem[addrx++] = (byte)0xA6;  // MAF_CAS
    mem[addrx++] = (byte)0xA0;  // GramsPerSec
    mem[addrx++] = (byte)0x9C;  // AdjLoadPerRev
    mem[addrx++] = (byte)0x96;  // TBCrctdAirVolPerRev
    mem[addrx++] = (byte)0x91;  // InjOnTime
    mem[addrx++] = (byte)0x91;  // InjFinalPulse
    mem[addrx++] = (byte)0x91;  // InjPulseWidth
    mem[addrx++] = (byte)0x91;  // DwellPeriod

    addrx = 0xC0;
    mem[addrx++] = 0;           // TempTrimSpark
    mem[addrx++] = (byte)0xB8;  // AdjToolIgnDelay
    mem[addrx++] = (byte)0x80;  // BasicIgnAdv
    mem[addrx++] = 0x7D;        // StatAmntOfSpark
    mem[addrx++] = 0x10;        // IgnCtrlSpark (vacuum RD)
    mem[addrx++] = 0x04;        // KnockRetard
    mem[addrx++] = (byte)0x80;  // KnockFreq (empty field)

    // Fills 0xE0-0xF3, 20 bytes in all.
    addrx = 0xE0;
    mem[addrx++] = 0x6A;    // RawMPR
    mem[addrx++] = 0x6A;    // RawMPR
    mem[addrx++] = 0x6A;    // RawMPR
    mem[addrx++] = 0x6A;    // RawMPR
    mem[addrx++] = 0x68;    // LatestSpeed
    mem[addrx++] = 0x68;    // LatestSpeed
    mem[addrx++] = 0x6F;    // TBCrctdAirVolPerRev
    mem[addrx++] = 0x6E;    // InjOnTime
    mem[addrx++] = 0x71;    // KnockRetard
    mem[addrx++] = 0x7E;    // RawFrO2Volts
    mem[addrx++] = (byte)0x80;    // RestXEISVolts
    mem[addrx++] = (byte)0x80;    // RestXEISVolts
    mem[addrx++] = (byte)0x80;    // RestXEISVolts
    mem[addrx++] = 0x7E;    // RawFrO2Volts
    mem[addrx++] = 0x78;    // ThrottleValvePos
    mem[addrx++] = 0x70;    // GramsPerSec
    mem[addrx++] = 0x70;    // GramsPerSec
    mem[addrx++] = (byte)0xE8;    // EngineSpeed
    mem[addrx++] = 0x00;    // EngineSpeed
    mem[addrx++] = 0x50;    // RawIntakeTemp

    addrx = 0x100;
    mem[addrx++] = 0x22;

    addrx = 0x101;
    mem[addrx++] = 0x00;
    mem[addrx++] = 0x00;
    mem[addrx++] = 0x01;
    mem[addrx++] = 0x00;
    mem[addrx++] = 0x0e;
    mem[addrx++] = (byte)0x98;
    mem[addrx++] = 0x00;

    addrx = 0x120;
    mem[addrx++] = 0x00;
    mem[addrx++] = (byte)0x80;
    mem[addrx++] = 0x00;

    addrx = 0x140;
    mem[addrx++] = 0x47;
    mem[addrx++] = 0x20;

    addrx = 0x160;
    mem[addrx++] = (byte)0x8C;
    mem[addrx++] = (byte)0xE4;
    mem[addrx++] = (byte)0xE0;
    mem[addrx++] = 0x04;
    mem[addrx++] = 0x16;
    mem[addrx++] = 0x00;    // Trim
  }

  protected void appendERRORS(ECUCmd cmd) {
    // return err 0103, 1400
    cmd.add16Bits(0x0301);
    cmd.add16Bits(0x1400);
  }

  protected void clearOutDefaultsIndicator() {
    // Clear bit 2 of OutDefaultInd, meaning ECU is OFF defaults
    int addr = 0x40;
    // Clears only bit 2, the 0x04 that doHardBoot stores at 0x40, and keeps the other bits.
    // FakeECU calls this after every SetLoc.
    mem[addr] = (byte)(mem[addr] & (~0x04));
  }

  protected ECUCmd handleSETUP() {
    // Reply order is the ECU ID byte, the two-byte 0x1023, then twelve one-byte capability IDs.
    ECUCmd cmd = new ECUCmd(ECUCmd.SETUPRSPID);
    cmd.add8Bits(ECUMap.ECU_95_V2_ID);     // ECU ID
    cmd.add16Bits(0x1023);  // 0x1023 = '95 V2
    cmd.add8Bits(ECU.FUEL_TABLE_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.IGN_TABLE_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.MISC_BITS_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.RPM_CONTROL_V2_CAPABILITY_ID);
    cmd.add8Bits(ECU.MISC_TOOLS_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.MAF_COMP_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.ALS_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.SPEED_DENSITY_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.DASH_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.TPS_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.KNOCK_V1_CAPABILITY_ID);
    cmd.add8Bits(ECU.N2O_V1_CAPABILITY_ID);
    return cmd;
  }
}
