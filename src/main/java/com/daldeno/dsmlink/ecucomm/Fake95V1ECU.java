package com.daldeno.dsmlink.ecucomm;

/**
 * Implementation class of FakeECU capable of emulating a 1995 VR ECU.
 * The FakeECU is a program that can be used to emulate an ECU during
 * development so that the development environment can be used on a
 * laptop with ECU emulation and on a desktop PC with an actual ECU.
 */
public final class Fake95V1ECU extends FakeECU
{	
	public Fake95V1ECU()
	{
		super("Fake95V1ECU");
	}
	
	public static void main(String[] args)
	{
		FakeECU ecu = new Fake95V1ECU();
		ecu.doMain(args);
	}
	
	protected void initializeAddrs()
	{
		baseAddrs = new int[9];
		// ECU ID 0x01 sets a low bit, which selects the 2G DTC table in ECUDTC.
		baseAddrs[0] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "RawMPR").getAddress();
		baseAddrs[1] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "InjOnTime").getAddress();
		baseAddrs[2] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "LatestSpeed").getAddress();
		baseAddrs[3] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "TBCrctdAirVolPerRev").getAddress();
		baseAddrs[4] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "AdjToolIgnDelay").getAddress();
		baseAddrs[5] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "KnockRetard").getAddress();
		baseAddrs[6] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "RawFrO2Volts").getAddress();
		baseAddrs[7] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "RawIntakeTemp").getAddress();
		baseAddrs[8] = ECUMap.getLocByName(ECUMap.ECU_95_V1_ID, "RawCoolantTemp").getAddress();
		
		// only base addrs used for 1G code
		extraAddrs = new int[0];
		
		// For TBCrctdAirVolPerRev deinterlacing (for read only)
		// they step thru by 32 through their 15th entry (effectively 0-14)
		for (int i = 0;i < 15;++i) {
			// Entries 224 to 238 become 0, 32, ..., 448.
			addrTbl[224+i] = i * 32;
		}
	} // initialzeAddrs()

	protected void doHardBoot() {
		int addrx;
		int xcnt;

		// TPSWOT voltages before throttle blade movement for TPS reset
		addrx = 0x00;
		for (xcnt = 1;xcnt <= 17;++xcnt) {
			mem[addrx] = (byte)0x80;
			++addrx;
		}
		mem[addrx++] = (byte)0xAE;
		mem[addrx++] = 0x0c;
		
		// TPSWOT voltages after throttle blade movement for TPS reset
		addrx = 0x20;
		for (xcnt = 1;xcnt <= 17;++xcnt) {
			mem[addrx] = (byte)0x80;
			++addrx;
		}
		
		// TPS WOT values for bank 1
		addrx = 0x40;
		mem[addrx++] = 0x0;
		
		// TPS WOT values for bank 2
		addrx = 0x60;
		// addrx keeps counting from 0x61, so 833 lands at 0x61-0x62 and 468 at 0x63-0x64, high
		// byte first.
		mem[addrx++] = (byte)0x6A;
		
		// oxen 11 = 833/12.5 = 66.64
		int mpr = 833;
		mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);
		mem[addrx++] = (byte)(mpr & 0x00FF);
		
		mpr = 468; // 468 / 56 = 8.36 MPH on the speedometer
		mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);
		mem[addrx++] = (byte)(mpr & 0x00FF);

		// TB corrected raw air volume per rev (filtered)
		// oxen11 = 4/12.5 = 0.32
		addrx = 0x80;
		// 0x80-0x81 end up holding 0x007F.
		mem[addrx++] = (byte)0x00;
		mem[addrx++] = (byte)0x7F;
	} // doHardBoot()
	
	protected void appendERRORS(ECUCmd cmd)
	{
		// Both codes are keys in the 2G table of ECUDTC.
		cmd.add16Bits(0x0301); // 301, 769
		cmd.add16Bits(0x1400);
	}
	protected ECUCmd handleSETUP()
	{
		ECUCmd cmd = new ECUCmd(ECUCmd.SETUPRSPID);
		// Same ECU ID as used for the map lookups in initializeAddrs.
		cmd.add8Bits(ECUMap.ECU_95_V1_ID);
		cmd.add16Bits(0x1023);
		cmd.add8Bits(ECU.FUEL_TABLE_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.IGN_TABLE_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.FAN_CONTROL_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.RPM_CONTROL_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.MISC_TOOLS_V1_CAPABILITY_ID);
		return cmd;
	}
	protected void clearOutDefaultsIndicator()
	{
		// Only bit 0x04 at 0x40 is cleared. doHardBoot writes 0x00 there, so the byte stays 0.
		int addr = 0x40;
		// first byte of the ?? address block (why no bit 0 = 0 only needed)
		mem[addr] = (byte)(mem[addr] & ~0x04);
	}
} // class Fake95V1ECU
