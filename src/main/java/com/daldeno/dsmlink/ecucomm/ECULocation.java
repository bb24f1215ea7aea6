package com.daldeno.dsmlink.ecucomm;

import com.daldeno.dsmlink.data.Formatter;

/**
 * Class to represent a value location in ECU memory.
 */
public class ECULocation
{
	/**
	 * Constructor taking an ECU ID, location name,
	 * an ECU address and a byte width.
	 * @param _ecuid Constant ECU ID for the location.
	 * @param _name Location name.
	 * @param _address Absolute ECU address for the location.
	 * @param _width Byte width (1 = 8 bits, 2 = 16 bits).
	 */
	public ECULocation(int _ecuid, String _name, int _address, int _width)
	{
		ecuid = _ecuid;
		name = _name;
		address = _address;
		width = _width;
		// Computed once here. Lookups by name must build the same key via getHashName(ecuid,
		// name).
		hashName = getHashName(ecuid, name);
	}
	/**
	 * Get the hashName for the object.
	 * @return hashName
	 */
	public String getHashName()
	{
		return hashName;
	}
	/**
	 * Get the hashName for an arbitrary name and the object's ecuid.
	 * @param _name Name to make the hashName from.
	 * @return hashName for _name and the object's ecuid.
	 */
	public String getHashName(String _name)
	{
		return getHashName(ecuid, _name);
	}
	/**
	 * Get the hashName for an arbitrary name and ecuid.
	 * @param _ecuid ECU ID to make the hashName from.
	 * @param _name Name to make the hashName from.
	 * @return hashName for _name and _ecuid.
	 */
	public static final String getHashName(int _ecuid, String _name)
	{
		// Adding the ECU ID keeps the same location name under two ECUs from colliding.
		return (_name + "-" + Formatter.toHex2(_ecuid));
	}
	/**
	 * Get the hashAddr for the object.
	 * @return hashAddr
	 */
	public Integer getHashAddr()
	{
		return getHashAddr(ecuid, address);
	}
	/**
	 * Get the hashAddr for an arbitrary address and ecuid.
	 * @param _ecuid ECU ID to make the hashAddr from.
	 * @param _addr Address to make the hashAddr from.
	 * @return hashAddr for _addr and _ecuid.
	 */
	public static final Integer getHashAddr(int _ecuid, int _addr)
	{
		// Packs the ECU ID above the 16-bit address. For example, ecuid 0x10 with address 0x80
		// gives 1048576 + 128 = 1048704. Keys stay distinct only for addresses 0 to 0xFFFF.
		return new Integer((_ecuid * 65536) + _addr);
	}
	/**
	 * Get the location name.
	 * @return Location name.
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Get the ECU Address.
	 * @return Location in ECU memory.
	 */
	public int getAddress()
	{
		return address;
	}
	/**
	 * Get the width of the value in the ECU.
	 * @return Byte width (1 = 8 bits, 2 = 16 bits).
	 */
	public int getWidth()
	{
		return width;
	}
	/**
	 * Determine if it's an alias or not.
	 * @return Return false for an ECULocation.
	 */
	public boolean isAlias()
	{
		return false;
	}
	
	private int ecuid;
	private String name;
	private String hashName = null;
	private int address;
	private int width;
}
