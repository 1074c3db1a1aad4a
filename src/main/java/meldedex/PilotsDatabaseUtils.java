package meldedex;
public class PilotsDatabaseUtils {
	public static void importPilotList() {}
	public static void exportPilotList() {}
	public static void mergePilotListToDatabaseFile() {}
}
