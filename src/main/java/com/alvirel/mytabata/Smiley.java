/*
 * Holds two shuffled lists of seven text faces, happy and sad, and hands them out in turn through
 * one cursor that both getters advance.
 */
package com.alvirel.mytabata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Smiley {
	private List<String> smileys;
	private List<String> frownys;
	private int count;
	public Smiley(){
		smileys = new ArrayList<String>();
		frownys = new ArrayList<String>();
		count = 0;
		populateSmileys();
		populateFrownys();
	}
	
	private void populateSmileys(){
		smileys.add(":)");
		smileys.add(";)");
		smileys.add(":-)");
		smileys.add(":D");
		smileys.add("=)");
		smileys.add("=D");
		smileys.add("XD");
		
		Collections.shuffle(smileys);
	}
	
	private void populateFrownys(){
		frownys.add(":(");
		frownys.add(":/");
		frownys.add(":\\");
		frownys.add(":`(");
		frownys.add(":-(");
		frownys.add(":o");
		frownys.add("=(");
		
		Collections.shuffle(frownys);
	}
	
	/**
	 * Both lists have seven entries, so the shared count stays a valid index for either; after
	 * index 6 it wraps to 0, and a frowny call moves the position the next smiley call reads.
	 */
	public String getSmiley(){
		String s = smileys.get(count);
		if(count<smileys.size()-1)
			count++;
		else
			count=0;
		return s;
	}
	
	public String getFrowny(){
		String s = frownys.get(count);
		if(count<frownys.size()-1)
			count++;
		else
			count=0;
		return s;
	}
}
