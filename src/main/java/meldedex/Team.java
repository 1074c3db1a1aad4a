package meldedex;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named team and its pilots. Competitor keeps a pilot in at most one team.
 */
public class Team implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private ArrayList<Competitor> pilots = new ArrayList<Competitor>();

	public Team(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addPilot(Competitor pilot) {
		if (!pilots.contains(pilot)) pilots.add(pilot);
	}

	public void removePilot(Competitor pilot) {
		pilots.remove(pilot);
	}
}
