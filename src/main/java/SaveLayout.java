/**
 * Byte offsets and size of the profile record kept in the "QPUC" record store: name length, four
 * name bytes, avatar, gold (little-endian int), five single-byte values, the twelve category bytes
 * from offset 15, then the two flags.
 */
interface SaveLayout {
	static final int recordSize = 15 + 12 + 2;
	/**
	 * 1 while a game is in progress.
	 */
	static final int playingOffset = 15 + 12;
	/**
	 * 1 once the promotion browser has been visited.
	 */
	static final int igpVisitedOffset = 15 + 12 + 1;
}
