package net.zalvovan.tools;

/**
 * Specifies which primary color channel is active.
 */
public enum ColorChannel
{
	/**
	 * The declaration order BLUE, GREEN, RED fixes the ordinals that index every channel array;
	 * reordering changes which row is which.
	 */
	BLUE(0), GREEN(8), RED(16);

	/**
	 * Bitshift of the position of the channel byte (0 for blue, 8 for green, 16 for red).
	 */
	public final int bandShift;

	/**
	 * Constructor
	 */
	private ColorChannel(final int shift)
	{
		bandShift = shift;
	}
}
