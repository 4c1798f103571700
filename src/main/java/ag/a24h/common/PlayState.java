/*
 * Player states with numeric codes 0 to 6; fromString maps a code back to its state and returns
 * NONE for any unknown code.
 */
package ag.a24h.common;

// состояние плеера
public enum PlayState {
	NONE(0),
	OPENING(1),
	PLAYING(2),
	PAUSED(3),
	BUFFERING(4),
	ENDOFSTREAM(5),
	ERRROR(6);

	private final long text;

	PlayState(long text) {
		this.text = text;
	}

	// числовое значение состояния
	public long getText() {
		return text;
	}

	public static PlayState fromString(long text) {
		for (PlayState b : PlayState.values()) {
			if (text == b.text) {
				return b;
			}
		}
		return NONE;
	}

}
