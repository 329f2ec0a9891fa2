/* Stand-in for the maker's secure crypto library (not available): the fragment sets of one image. */
package com.evvalio.securecrypto.generickeyvalue;

import java.util.ArrayList;
import java.util.List;

public class SCIFragmentSetArray
{
	private final List<SCIFragmentSet> sets = new ArrayList<SCIFragmentSet>();

	public SCIFragmentSetArray()
	{
	}

	public SCIFragmentSetArray(SCIFragmentSet set)
	{
		add(set);
	}

	public void add(SCIFragmentSet set)
	{
		sets.add(set);
	}

	public List<SCIFragmentSet> getFragmentSets()
	{
		return sets;
	}
}
