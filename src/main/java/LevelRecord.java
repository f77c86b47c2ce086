// A level's record: progress, goals and the reveal states saved in "missiondata"
final class LevelRecord {
	boolean completed;
	boolean visited;
	int progress;
	int goal;
	int bonusProgress;
	int bonusGoal;
	/**
	 * Becomes 2 once a new medal has been shown on the level grid.
	 */
	int status;
	int statusA;
	int statusB;
	int rating;
	/**
	 * One more for each failed run of the level.
	 */
	int losses;
	int linkLimit;
	int creatureTiles;
}
