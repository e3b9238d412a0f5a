/*
 * Voice output contract: builders come from newCommandBuilder and go back to playCommands; execute
 * maps tuProlog Structs to strings.
 */
package com.ixrinor.pro.route.voice;

import alice.tuprolog.Struct;

import java.util.List;

public interface CORCommandPlayer {

	public String getLanguage();
	public CORCommandBuilder newCommandBuilder();
	public boolean supportsStructuredStreetNames();
	public List<String> execute(List<Struct> params);
	public void clear();
	public void playCommands(CORCommandBuilder builder);

}
