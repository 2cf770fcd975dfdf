/*
 * Prints a ten-dot progress bar, then the elapsed seconds, through ConsoleLogger. display must see
 * every index in order from 0, because checkpoints are matched exactly.
 */
package net.zalvovan.tools;

public class ProgressLog {

	private final int[] indexToDisplay;

	private int arrayIndex;

	/**
	 * Holds the start time in milliseconds until the bar closes, then the elapsed time.
	 */
	private long processDuration;

	public ProgressLog(int heightProcess) {
		super();
		this.indexToDisplay=new int[10];
		for(int i=0;i<indexToDisplay.length;i++)
			this.indexToDisplay[i]=(i*heightProcess)/this.indexToDisplay.length;
		this.arrayIndex=0;
		this.processDuration=0;}

	public static void loadingImage(String imageType, int width, int height) {
		StringBuilder msg=new StringBuilder("Loading ");
		msg.append(imageType);
		msg.append(" [ ");
		msg.append(width);
		msg.append(" x ");
		msg.append(height);
		msg.append(" ]...");
		ConsoleLogger.getInstance().info(msg.toString());}

	private char[] durationToCharArray() {
		StringBuilder msg=new StringBuilder("[");
		msg.append(Double.toString(this.processDuration/1000d));
		// Truncates or pads to ten characters after '[', so 1234 ms gives "[    1.234s]".
		while(msg.length()>10)
			msg.deleteCharAt(msg.length()-1);
		while(msg.length()<10)
			msg.insert(1,' ');
		msg.append("s]");
		return msg.toString().toCharArray();}

	public void display(int currentIndex) {
		// The call after the last checkpoint closes the bar once; arrayIndex then exceeds the
		// array length and later calls do nothing.
		if(arrayIndex==indexToDisplay.length) {
			this.processDuration=System.currentTimeMillis()-this.processDuration;
			this.arrayIndex++;
			ConsoleLogger.getInstance().info("]");
			char[] duration=this.durationToCharArray();
			for(int i=0;i<duration.length;i++) {
				ConsoleLogger.getInstance().print(duration[i]);}}
		if(arrayIndex>indexToDisplay.length)
			return;
		if(indexToDisplay[arrayIndex]==0&&currentIndex==0) {
			this.processDuration=System.currentTimeMillis();
			ConsoleLogger.getInstance().info("[Process...]");
			ConsoleLogger.getInstance().print('[');
			ConsoleLogger.getInstance().print('.');
			this.arrayIndex++;}
		if(currentIndex==indexToDisplay[arrayIndex]) {
			ConsoleLogger.getInstance().print('.');
			this.arrayIndex++;}}}
