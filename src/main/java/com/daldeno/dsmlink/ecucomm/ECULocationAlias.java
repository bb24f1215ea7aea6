/*
 * An ECULocation whose address is always -1 and whose width comes from its AliasGroup, reporting
 * isAlias true.
 */
package com.daldeno.dsmlink.ecucomm;

public class ECULocationAlias
extends ECULocation
{
	public ECULocationAlias(int _ecuid, String _name, AliasGroup _group)
	{
		super(_ecuid, _name, -1, _group.getWidth());
		group = _group;
	}
	public boolean isAlias()
	{
		return true;
	}
	public AliasGroup getAliasGroup()
	{
		return group;
	}
	AliasGroup group;
}
