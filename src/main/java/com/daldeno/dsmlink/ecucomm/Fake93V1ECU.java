package com.daldeno.dsmlink.ecucomm;

/**
 * Implementation class of FakeECU capable of emulating a 1993 VR ECU.
 * The FakeECU is a program that can be used to emulate an ECU during
 * development so that the development environment can be used on a
 * laptop with ECU emulation and on a desktop PC with an actual ECU.
 */
public final class Fake93V1ECU extends FakeECU
{	
	public Fake93V1ECU()
	{
		super("Fake93V1ECU");
	}
	
	public static void main(String[] args)
	{
		FakeECU ecu = new Fake93V1ECU();
		ecu.doMain(args);
	}
	
	protected void initializeAddrs()
	{
		baseAddrs = new int[9];
		// ECU ID 0x10 has no low bits set, which selects the 1G DTC table in ECUDTC.
		baseAddrs[0] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "RawMPR").getAddress();
		baseAddrs[1] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "InjOnTime").getAddress();
		baseAddrs[2] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "LatestSpeed").getAddress();
		baseAddrs[3] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "TBCrctdAirVolPerRev").getAddress();
		baseAddrs[4] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "ToolIgnDelay").getAddress();
		baseAddrs[5] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "KnockRetard").getAddress();
		baseAddrs[6] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "RawFrO2Volts").getAddress();
		baseAddrs[7] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "RawIntakeTemp").getAddress();
		baseAddrs[8] = ECUMap.getLocByName(ECUMap.ECU_93_V1_ID, "RawCoolantTemp").getAddress();
		
		// only base addrs used for 1G code
		extraAddrs = new int[0];
		
		// For TBCrctdAirVolPerRev deinterlacing (for read only)
		// they step thru by 32 through their 15th entry (effectively 0-14)
		for (int i = 0;i < 15;++i) {
			// Entries 150 to 164 become 0, 32, ..., 448.
			addrTbl[150+i] = i * 32;
		}
		
	}

	protected void doHardBoot()
	{
		int addrx;
		int xcnt;
		
		// TPSWOT voltages before throttle blade movement for TPS reset
		addrx = 0x00;
		// Bytes 0x00 to 0x10 (17 bytes) get 0x80; the next two writes land at 0x11 and 0x12.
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
		mem[addrx++] = (byte)0xBD;
		mem[addrx++] = (byte)0xA6;
		mem[addrx++] = (byte)0xA0;
		mem[addrx++] = (byte)0x9C;
		mem[addrx++] = (byte)0x96;
		mem[addrx++] = (byte)0x91;
		mem[addrx++] = (byte)0x91;
		mem[addrx++] = (byte)0x91;
		mem[addrx++] = (byte)0x91;
		mem[addrx++] = (byte)0x01;

		// TPS WOT values for bank 2
		addrx = 0x60;
		// addrx is not reset after this block, so the TPS max bytes fall at 0x6A-0x6C and the TPS
		// WOT bytes at 0x6D-0x73.
		mem[addrx++] = (byte)0x6A;
		mem[addrx++] = (byte)0x6A;
		mem[addrx++] = (byte)0x6A;
		mem[addrx++] = (byte)0x6A;
		mem[addrx++] = (byte)0x68;
		mem[addrx++] = (byte)0x68;
		mem[addrx++] = (byte)0x6F;
		mem[addrx++] = (byte)0x6E;
		mem[addrx++] = (byte)0x71;
		mem[addrx++] = (byte)0x7E;
		
		// TPS max values
		mem[addrx++] = (byte)0x80;
		mem[addrx++] = (byte)0x80;
		mem[addrx++] = (byte)0x80;
		
		// TPS WOT
		mem[addrx++] = (byte)0x7E;
		mem[addrx++] = (byte)0x78;
		mem[addrx++] = (byte)0x70;
		mem[addrx++] = (byte)0x70;
		mem[addrx++] = (byte)0xE8;
		mem[addrx++] = (byte)0x00;
		mem[addrx++] = (byte)0x50;
		
		// MPR, IOT and TBCrctedAirVolPerRevFltd stuff
		// probably don't read from these, but just in case
		// oxen 11 = 833/12.5 = 66.64
		addrx = 0x80;
		// The 16-bit values that follow are stored high byte first: 833 = 0x0341 at 0x81-0x82, 468
		// = 0x01D4 at 0x83-0x84, and 625 = 0x0271 at 0x85-0x86.
		mem[addrx++] = (byte)0x6A;

		// rtpiot raw Injector On Time
		int mpr = 833;
		mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);
		mem[addrx++] = (byte)(mpr & 0x00FF);

		// rtpoxph raw MPH
		mpr = 468; // 468 / 56 = 8.36 MPH on the speedometer
		mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);
		mem[addrx++] = (byte)(mpr & 0x00FF);
		
		// rtpadv tool ignition advance (for read only)
		// 625/16=39.0625
		mpr = 625;
		mem[addrx++] = (byte)((mpr & 0xFF00) >>> 8);
		mem[addrx++] = (byte)(mpr & 0x00FF);

		// TB corrected raw air volume per rev (filtered)
		// oxen11 = 4/12.5 = 0.32
		mem[addrx++] = (byte)0x0f;
		mem[addrx++] = (byte)0x00;
		
		// coolant temp raw bank1
		addrx = 0xA0;
		mem[addrx++] = (byte)0x00;
		mem[addrx++] = (byte)0x80;
		mem[addrx++] = (byte)0x00;

		// Flags (bank1)
		addrx = 0xC0;
		// Bit 0x04 set here is the bit that clearOutDefaultsIndicator clears.
		mem[addrx++] = (byte)0x4;

		// Flags (87-93 diffs?)
		// bit 7 = reverse light freq
		addrx = 0xE0;
		mem[addrx++] = (byte)0x00;
		mem[addrx++] = (byte)0xb8;
		mem[addrx++] = (byte)0x80;
		mem[addrx++] = (byte)0x7d;
		mem[addrx++] = (byte)0x10;
		mem[addrx++] = (byte)0x04;
		mem[addrx++] = (byte)0x80;
		
		// Flags (bank 2)
		addrx = 0x100;
		mem[addrx++] = (byte)0x47;
		mem[addrx++] = (byte)0x20;

		// Flags (bank 3)
		addrx = 0x120;
		mem[addrx++] = (byte)0x8c;
		mem[addrx++] = (byte)0xc4;
		mem[addrx++] = (byte)0xe0;
		mem[addrx++] = (byte)0x04;
		mem[addrx++] = (byte)0x16;
		mem[addrx++] = (byte)0x0;
		mem[addrx++] = (byte)0x80;

		// Fuel Pump flags?
		addrx = 0x140;
		mem[addrx++] = (byte)0x0;
		mem[addrx++] = (byte)0x7f;

		// DTC flags etc
		addrx = 0x160;
		mem[addrx++] = (byte)0x22;
		mem[addrx++] = (byte)0x0;
		mem[addrx++] = (byte)0x0;
		mem[addrx++] = (byte)0x1;
		mem[addrx++] = (byte)0x0;
		mem[addrx++] = (byte)0xe;
		mem[addrx++] = (byte)0x98;
		mem[addrx++] = (byte)0x0;

	} // doHardBoot()
	
	/**
	 * Both codes are keys in the 1G table of ECUDTC.
	 */
	protected void appendERRORS(ECUCmd cmd)
	{
		cmd.add16Bits(0x11);
		cmd.add16Bits(0x41);
	}
	protected ECUCmd handleSETUP()
	{
		System.out.println("*** Sending reply to setup()");
		// Reply ID 0x88 is the waitID that writeCmd expects for command 0x08 (0x08 | 0x80).
		ECUCmd cmd = new ECUCmd(ECUCmd.SETUPRSPID);
		// Same ECU ID as used for the map lookups in initializeAddrs.
		cmd.add8Bits(ECUMap.ECU_93_V1_ID);
		cmd.add16Bits(0x1023);
		cmd.add8Bits(ECU.FUEL_TABLE_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.IGN_TABLE_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.MAF_COMP_V2_CAPABILITY_ID);
		cmd.add8Bits(ECU.SPEED_DENSITY_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.RPM_CONTROL_V2_CAPABILITY_ID);
		cmd.add8Bits(ECU.TPS_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.MISC_BITS_V2_CAPABILITY_ID);
		cmd.add8Bits(ECU.ALS_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.KNOCK_V1_CAPABILITY_ID);
		cmd.add8Bits(ECU.N2O_V2_CAPABILITY_ID);
		cmd.add8Bits(ECU.MISC_TOOLS_V2_CAPABILITY_ID);
		cmd.add8Bits(ECU.DASH_V1_CAPABILITY_ID);
		return cmd;
	}

	protected void clearOutDefaultsIndicator()
	{
		// Only bit 0x04 at 0xC0 is cleared. After doHardBoot, the byte goes from 0x04 to 0x00.
		int addr = 0xC0;
		// first byte of the ?? address block (why no bit 0 = 0 only needed)
		mem[addr] = (byte)(mem[addr] & ~0x04);
	}
	protected void handleAddressSet(int addr, byte value)
	{
		super.handleAddressSet(addr, value);
		// Runs after the base-class store, so bit 7 is forced off whatever was written. For
		// example, 0xFF ends up as 0x7F.
		if (addr == 0x140) {
			// now we can turn off bit 7 = the reverse light freq bit
			// which will let reverse light diff in code switch to
			// fake regular code.
			mem[addr] = (byte)(mem[addr] & 0x7f);
		}
	} // handleAddressSet()


} // class Fake93V1ECU
